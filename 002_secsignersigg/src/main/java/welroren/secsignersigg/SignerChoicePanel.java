/*
 * Fills a list with one numbered line per signer of the current signature and preselects the
 * signer the model holds. The OK button stores the chosen index in the model and switches to the
 * verification panel.
 */
package welroren.secsignersigg;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user choose one signer of a signature with several ("DlgSelectSigner"); the
 * verification panel then shows that signer.
 */
public class SignerChoicePanel extends DialogPanel {
    private final JList<String> list = new JList<String>();

    @Override
    public void initialize() {
        setLayout(null);
        HeaderLabel title = new HeaderLabel();
        title.setText("The signature has several signers. Choose the signer to show:");
        title.setFont(captionFont);
        title.setBounds(15, 15, 600, 22);
        add(title);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(plainFont);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBounds(15, 47, 535, 300);
        add(scroll);
        ImageButton choose = UiFactory.createDefaultButton(60);
        choose.setLocation(490, 357);
        choose.addActionListener(e -> {
            ((DocumentModel) getModel()).selectSigner(Math.max(0, list.getSelectedIndex()));
            switchToDialog("DlgVerify");
        });
        add(choose);
    }

    @Override
    public void refresh() {
        try {
            SignatureContainer container = ((DocumentModel) getModel()).getSignatureContainer();
            String[] names = new String[container.getSignerCount()];
            for (int i = 0; i < names.length; i++) {
                // Numbers start at 1 for display, so index 1 shows as "2: " followed by the name.
                names[i] = (i + 1) + ": " + container.getSignerCertificate(i).getDisplayName();
            }
            list.setListData(names);
            list.setSelectedIndex(((DocumentModel) getModel()).getSignerIndex());
        } catch (Exception e) {
            // Any failure, such as a container that does not parse, is only logged and the list
            // keeps its previous entries.
            Log.exception(e);
        }
    }
}
