package welroren.secsignersigg;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The inputs of the token panel: the card's PIN, and for D-Trust cards a note on the card.
 */
public class TokenInputs extends JPanel {
    final JPasswordField pin = new JPasswordField();
    private final JLabel pinCaption = new JLabel("PIN of the signature card:");
    private final JLabel cardNote = new JLabel("Insert your D-Trust signature card into the card reader.");
    private final JLabel numberNote = new JLabel("The card's number decides its kind (V3.0, Multi or Batch).");

    public TokenInputs() {
        super(new GridLayout(0, 1, 0, 4));
        setOpaque(false);
        add(cardNote);
        add(numberNote);
        add(pinCaption);
        add(pin);
    }

    /**
     * Shows the input parts for the card type.
     *
     * @param display    the PIN entry
     * @param dTrustCard the note on the D-Trust card
     * @param cardNumber the note on the card number
     */
    public void showInputs(boolean display, boolean dTrustCard, boolean cardNumber) {
        pinCaption.setVisible(display);
        pin.setVisible(display);
        cardNote.setVisible(dTrustCard);
        numberNote.setVisible(cardNumber);
    }
}
