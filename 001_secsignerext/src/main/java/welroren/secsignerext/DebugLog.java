/*
 * Passes the library's messages to one java.util.logging logger at fine, warning or severe level;
 * exceptions are logged with their stack trace.
 */
package welroren.secsignerext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public class DebugLog {
  protected static final Logger LOG = Logger.getLogger("welroren.secsignerext");

  public static void debug(String text) {
    // With the default logging configuration, FINE messages are not printed.
    LOG.fine(text);
  }

  public static void warn(String text) {
    LOG.warning(text);
  }

  public static void error(String text) {
    LOG.severe(text);
  }

  public static void exception(Throwable e) {
    LOG.log(Level.SEVERE, e.toString(), e);
  }
}
