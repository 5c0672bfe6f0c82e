package welroren.secsignerext;

/**
 * A certificate or signed object cannot be checked.
 */
public class ValidationException extends Exception {
  public ValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
