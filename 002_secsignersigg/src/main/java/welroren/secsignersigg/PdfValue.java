package welroren.secsignersigg;

/**
 * Marks the PDF objects that hold a single value: strings, names, numbers, booleans and null.
 */
public interface PdfValue {
}
