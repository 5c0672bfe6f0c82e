/*
 * Marks a number parsed from an integer token that fits an int.
 */
package welroren.secsignersigg;

/**
 * A PDF integer.
 */
public class PdfInteger extends PdfNumber {
    PdfInteger(String text, int value) {
        super(text, value);
    }
}
