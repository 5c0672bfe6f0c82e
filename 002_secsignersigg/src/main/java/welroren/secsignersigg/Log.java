package welroren.secsignersigg;

import java.util.logging.Level;

import welroren.secsignerext.DebugLog;

/**
 * The program's log: the library's log with info and errors given with their text.
 */
public class Log extends DebugLog {
    public static void info(String text) {
        LOG.info(text);
    }

    public static void error(Throwable e) {
        exception(e);
    }

    public static void error(Throwable e, String text) {
        LOG.log(Level.SEVERE, text, e);
    }
}
