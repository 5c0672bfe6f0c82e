package welroren.secsignersigg;

import java.awt.Window;

/**
 * The dialog of a signing run: it shows the document to sign with its verification panel, whose
 * sign button leads to the token panel.
 */
public class SigningDialog extends DialogHost {
    public SigningDialog(Window owner, AppController controller, Object model) {
        super(owner, controller, model);
        setTitle("Signing");
    }

    /**
     * Leads to the token panel, where the card signs.
     */
    public void sign(boolean again) {
        switchToDialog("DlgSigner");
    }
}
