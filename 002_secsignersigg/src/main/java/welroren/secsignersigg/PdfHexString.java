package welroren.secsignersigg;

/**
 * A PDF string written in hex, &lt;...&gt;.
 */
public class PdfHexString extends PdfString {
    private final String hexText;

    public PdfHexString(String hexText) {
        // white space between the digits is not counted when an odd digit count is padded
        super(hexText.replaceAll("\\s", ""));
        this.hexText = hexText;
        hexEncoded = true;
    }

    /**
     * @return the hex digits as written, as the lookup table of an indexed colour space is read.
     */
    public String getText() {
        return hexText;
    }
}
