package welroren.secsignersigg;

/**
 * File names built from texts.
 */
public class FileNames {
    /**
     * @return the name with the characters that file systems do not allow replaced by '_'.
     */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
