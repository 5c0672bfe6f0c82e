package welroren.secsignersigg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log, written through java.util.logging.
 */
public class Log {
    private static final Logger LOG = Logger.getLogger("welroren.secsignersigg");

    public static void debug(String text) {
        LOG.fine(text);
    }

    public static void info(String text) {
        LOG.info(text);
    }

    public static void warn(String text) {
        LOG.warning(text);
    }

    public static void error(String text) {
        LOG.severe(text);
    }

    public static void error(Throwable e) {
        LOG.log(Level.SEVERE, e.toString(), e);
    }

    public static void error(Throwable e, String text) {
        LOG.log(Level.SEVERE, text, e);
    }

    public static void exception(Throwable e) {
        error(e);
    }
}
