package welroren.secsignerext;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The numbered texts of the program, from <code>welroren/secsignerext/messages.properties</code>.
 * <code>{0}</code>, <code>{1}</code> ... in a text are replaced by the arguments.
 */
public class MessageCatalog {
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("welroren.secsignerext.messages");

  public static String getMessage(int id) {
    return getMessage(id, new String[0]);
  }

  public static String getMessage(int id, String arg) {
    return getMessage(id, new String[] {arg});
  }

  public static String getMessage(int id, String[] args) {
    try {
      return MessageFormat.format(MESSAGES.getString(Integer.toString(id)), (Object[])args);
    }
    catch (MissingResourceException e) {
      return "#" + id;
    }
  }
}
