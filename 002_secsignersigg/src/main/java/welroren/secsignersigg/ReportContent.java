package welroren.secsignersigg;

import java.nio.charset.Charset;

/**
 * A report to show: its bytes, their character set and the report's file name.
 */
public class ReportContent {
    private final byte[] content;
    private final String charset;
    private final String fileName;

    public ReportContent(byte[] content, String charset, String fileName) {
        this.content = content;
        this.charset = charset;
        this.fileName = fileName;
    }

    public String getText() {
        return new String(content, Charset.forName(charset));
    }

    public String getFileName() {
        return fileName;
    }
}
