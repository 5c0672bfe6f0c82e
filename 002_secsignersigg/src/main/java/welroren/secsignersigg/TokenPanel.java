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
    protected AppController controller;
    /** the card's inputs */
    protected final TokenInputs inputs = new TokenInputs();
    /** the button that signs */
    protected ImageButton signButton;
    /** the line that tells how many signatures the card still allows */
    protected final JLabel signaturesLeftLabel = new JLabel();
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
        inputs.setBounds(15, top + 10, 535, 110);
        add(inputs);
        signButton = UiFactory.createTextButton("", 103);
        signButton.setLocation(15, top + 135);
        add(signButton);
        signaturesLeftLabel.setFont(plainFont);
        signaturesLeftLabel.setBounds(15, top + 170, 535, 20);
        add(signaturesLeftLabel);
        signButton.addActionListener(e -> sign(false));
        inputs.pin.addActionListener(e -> sign(true));
        afterComponentsBuilt();
        afterLayout();
    }

    /**
     * Gives the PIN typed to the model and lets the hook sign; then the verification shows the new
     * signature. A refusal shows the card's message.
     */
    private void sign(boolean confirmed) {
        DocumentModel model = (DocumentModel) getModel();
        char[] typed = inputs.pin.getPassword();
        model.setPin(new String(typed).getBytes(StandardCharsets.US_ASCII));
        Arrays.fill(typed, ' ');
        inputs.pin.setText("");
        try {
            if (confirmed) pinConfirmed();
            else signPressed();
            if (model.getSignaturesLeft() >= 0) showSignaturesLeft(model.getSignaturesLeft());
            switchToDialog("DlgVerify");
        } catch (RuntimeException ex) {
            Log.exception(ex);
            getHost().getController().getDialogFactory().createMessage(getOwnerWindow(), getString(90000022) + ex.getMessage())
                    .setVisible(true);
        }
    }

    @Override
    public void refresh() {
        inputs.pin.setText("");
    }

    /**
     * After the components are built.
     */
    protected void afterComponentsBuilt() {
    }

    /**
     * After the panel is laid out.
     */
    public void afterLayout() {
    }

    /**
     * The sign button was pressed.
     */
    protected void signPressed() {
    }

    /**
     * The PIN was confirmed with the enter key.
     */
    protected void pinConfirmed() {
    }

    /**
     * Shows how many signatures the card still allows.
     */
    protected void showSignaturesLeft(int count) {
        signaturesLeftLabel.setText(count == Integer.MAX_VALUE ? "" : "Signatures left on the card: " + count);
    }

    /**
     * Updates the heading with the document to sign.
     */
    public void updateTitle() {
        String name = UrlNames.toDisplayName(((DocumentModel) getModel()).getDocumentUrl());
        title.setText("Sign " + (name == null ? "the document" : name) + " with the signature card");
    }

    /**
     * @return the component that gets the focus first: the PIN entry.
     */
    protected Component getFirstFocus() {
        return inputs.pin;
    }
}
