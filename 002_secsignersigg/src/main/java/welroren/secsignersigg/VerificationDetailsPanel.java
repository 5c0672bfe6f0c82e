package welroren.secsignersigg;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the details of the current verification: the messages of the certificate chain
 * validation and the certificates of the chain ("VerifySigDetail").
 */
public class VerificationDetailsPanel extends DialogPanel {
    private final JTextArea text = new JTextArea();

    @Override
    public void initialize() {
        setLayout(null);
        HeaderLabel title = new HeaderLabel();
        title.setText(getString(91000008));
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
        try {
            VerificationResult result = ((DocumentModel) getModel()).verify(true, false);
            StringBuilder b = new StringBuilder(result.getStatusText()).append("\n\n");
            for (String message : result.getMessages()) b.append(message).append('\n');
            b.append("\nCertificate chain:\n");
            for (String info : result.getChainInfos()) b.append(info).append("\n\n");
            text.setText(b.toString());
            text.setCaretPosition(0);
        } catch (Exception e) {
            Log.exception(e);
            text.setText(getString(90000018) + e.getMessage());
        }
    }
}
