package welroren.secsignersigg;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JLabel;

/**
 * The token panel: the card's inputs and the button that signs with the card. Its subclass gives
 * the hooks their work.
 */
public class TokenPanel extends DialogPanel {
    /** the controller */
    protected AppController at;
    /** the card's inputs */
    protected final TokenInputs a8 = new TokenInputs();
    /** the button that signs */
    protected ImageButton a5;
    /** the line that tells how many signatures the card still allows */
    protected final JLabel bd = new JLabel();
    private final HeaderLabel title = new HeaderLabel();
    private final int top;

    /**
     * @param top the height of the panel's heading
     */
    public TokenPanel(int top) {
        this.top = top;
    }

    @Override
    public void initialize() {
        setLayout(null);
        title.setFont(captionFont);
        title.setBounds(15, top - 25, 760, 22);
        add(title);
        a8.setBounds(15, top + 10, 535, 110);
        add(a8);
        a5 = UiFactory.createTextButton("", 103);
        a5.setLocation(15, top + 135);
        add(a5);
        bd.setFont(plainFont);
        bd.setBounds(15, top + 170, 535, 20);
        add(bd);
        a5.addActionListener(e -> sign(false));
        a8.pin.addActionListener(e -> sign(true));
        e();
        l();
    }

    /**
     * Gives the PIN typed to the model and lets the hook sign; then the verification shows the new
     * signature. A refusal shows the card's message.
     */
    private void sign(boolean confirmed) {
        DocumentModel model = (DocumentModel) getModel();
        char[] typed = a8.pin.getPassword();
        model.setPin(new String(typed).getBytes(StandardCharsets.US_ASCII));
        Arrays.fill(typed, ' ');
        a8.pin.setText("");
        try {
            if (confirmed) j();
            else i();
            if (model.getSignaturesLeft() >= 0) c(model.getSignaturesLeft());
            switchToDialog("DlgVerify");
        } catch (RuntimeException ex) {
            Log.exception(ex);
            getHost().getController().getDialogFactory().createMessage(getOwnerWindow(), getString(90000022) + ex.getMessage())
                    .setVisible(true);
        }
    }

    @Override
    public void refresh() {
        a8.pin.setText("");
    }

    /**
     * After the components are built.
     */
    protected void e() {
    }

    /**
     * After the panel is laid out.
     */
    public void l() {
    }

    /**
     * The sign button was pressed.
     */
    protected void i() {
    }

    /**
     * The PIN was confirmed with the enter key.
     */
    protected void j() {
    }

    /**
     * Shows how many signatures the card still allows.
     */
    protected void c(int count) {
        bd.setText(count == Integer.MAX_VALUE ? "" : "Signatures left on the card: " + count);
    }

    /**
     * Updates the heading with the document to sign.
     */
    public void x() {
        String name = UrlNames.toDisplayName(((DocumentModel) getModel()).getDocumentUrl());
        title.setText("Sign " + (name == null ? "the document" : name) + " with the signature card");
    }

    /**
     * @return the component that gets the focus first: the PIN entry.
     */
    protected Component af() {
        return a8.pin;
    }
}
