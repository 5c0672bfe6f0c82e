package welroren.secsignersigg;

/**
 * Delimiters of the PDF syntax.
 */
public class PdfConstants {
    public static final int HEX_OPEN = '<';
    public static final int HEX_CLOSE = '>';
}
