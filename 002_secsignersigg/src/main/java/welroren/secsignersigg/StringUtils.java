package welroren.secsignersigg;

import java.util.ArrayList;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * Splits at every separator; empty parts are kept, so "a  b" gives "a", "", "b".
     */
    public static String[] split(String text, char separator) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }
}
