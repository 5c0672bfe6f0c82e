package welroren.secsignersigg;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the program's result panes.
 */
public class e2 extends HTMLEditorKit {
    /**
     * @param autoFormSubmission whether forms in the HTML submit themselves
     */
    public e2(boolean autoFormSubmission) {
        setAutoFormSubmission(autoFormSubmission);
    }
}
