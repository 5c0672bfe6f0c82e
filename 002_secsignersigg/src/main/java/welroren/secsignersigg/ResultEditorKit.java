package welroren.secsignersigg;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the program's result panes.
 */
public class ResultEditorKit extends HTMLEditorKit {
    /**
     * @param autoFormSubmission whether forms in the HTML submit themselves
     */
    public ResultEditorKit(boolean autoFormSubmission) {
        setAutoFormSubmission(autoFormSubmission);
    }
}
