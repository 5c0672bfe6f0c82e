package welroren.secsignersigg;

/**
 * Text helpers.
 */
public class TextUtil {
    public static boolean hasText(String text) {
        return text != null && !text.isBlank();
    }

    /**
     * @return the text as label HTML, line breaks kept.
     */
    public static String format(String text) {
        return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
    }
}
