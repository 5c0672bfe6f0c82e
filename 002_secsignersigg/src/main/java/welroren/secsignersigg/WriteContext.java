package welroren.secsignersigg;

/**
 * Passed through the writeTo calls of the PDF objects; the plain objects need nothing of it.
 */
public class WriteContext {
}
