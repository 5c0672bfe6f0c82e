/*
 * Shows the signed content of the model's document as UTF-8 text under a heading. initialize()
 * places the heading label and a read-only monospaced text area, inside a scroll pane, at fixed
 * pixel positions. refresh() casts the panel's model to DocumentModel and fills both parts from
 * it.
 */
package welroren.secsignersigg;

import java.awt.Font;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the signed content of the current document as text ("DlgShowDocument"); its subclasses
 * show other texts under a heading the same way.
 */
public class DocumentPanel extends DialogPanel {
    protected final HeaderLabel title = new HeaderLabel();
    protected final JTextArea text = new JTextArea();

    @Override
    public void initialize() {
        setLayout(null);
        title.setFont(captionFont);
        title.setBounds(15, 15, 760, 22);
        add(title);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(text);
        scroll.setBounds(15, 47, 760, 400);
        add(scroll);
    }

    @Override
    public void refresh() {
        DocumentModel document = (DocumentModel) getModel();
        try {
            // The content is null when the document has no signature container, or when the
            // container holds no content (a detached signature). The text area then shows a note
            // instead of the bytes.
            byte[] content = document.getSignatureContainer() == null ? null : document.getSignatureContainer().getContent();
            String name = UrlNames.toDisplayName(document.getDocumentUrl());
            // Heading example: display name "a.pdf" with 1200 content bytes gives "a.pdf (1200
            // bytes)"; with no name and no content it is just "Document".
            title.setText((name == null ? "Document" : name) + (content == null ? "" : " (" + content.length + " bytes)"));
            text.setText(content == null ? "The signed content is not available." : new String(content, StandardCharsets.UTF_8));
            // Moves the caret back to the start so the scroll pane shows the first line of the new
            // text.
            text.setCaretPosition(0);
        } catch (Exception e) {
            Log.exception(e);
            // Any failure, from the model or in decoding the URL name, is logged and its message
            // is shown after a localised prefix. The heading keeps whatever it was last set to.
            text.setText(getString(90000018) + e.getMessage());
        }
    }
}
