package welroren.secsignersigg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes files.
 */
public class FileOutput {
    /**
     * Writes the bytes to the file, creating its folder if needed.
     */
    public static void write(String fileName, byte[] data) throws IOException {
        Path path = Path.of(fileName).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}
