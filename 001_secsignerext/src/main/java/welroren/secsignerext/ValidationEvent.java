package welroren.secsignerext;

import java.util.Date;

/**
 * One step of a certificate chain validation: a code and an optional date or text.
 */
public class ValidationEvent {
  private final int code;
  private final Object value;

  public ValidationEvent(int code) {
    this(code, (String)null);
  }

  public ValidationEvent(int code, Date date) {
    this.code = code;
    this.value = date;
  }

  public ValidationEvent(int code, String text) {
    this.code = code;
    this.value = text;
  }

  @Override
  public String toString() {
    return value == null ? Integer.toString(code) : code + " " + value;
  }
}
