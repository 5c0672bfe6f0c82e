package welroren.secsignersigg;

/**
 * The token panel for the signer.
 */
public class SignerDetailsPanel extends TokenPanel {
    /**
     * The standard constructor.
     */
    public SignerDetailsPanel () {
        super( 35 );
    }

    /**
     * Initializes this panel.
     */
    @Override
    public void initialize() {
        controller = super.getHost().getController();

        super.initialize();

        int cardtype = controller.getSettings().getCardType();
        // Card types 2 and 3 count as DV cards; even types have a card number.
        boolean isDvCard = (cardtype == 2) || (cardtype == 3);
        boolean hasCardNr = (cardtype % 2) == 0;
        boolean display = true;
        inputs.showInputs(display, isDvCard, hasCardNr );
    }

    @Override
    protected void afterComponentsBuilt() {
        super.afterComponentsBuilt();
        getHost().getController().getFocusScheduler().requestFocus( getFirstFocus(), 60 );
        signButton.setText( getString(10090009) );
        signButton.setToolTipText( getString(10090009) );
    }

    /**
     * Fill in the specific panel data.
     */
    @Override
    public void refresh() {
        // Update the information and the names of the buttons
        super.refresh();
        updateTitle();
    }

    @Override
    public void afterLayout() {
        super.afterLayout();
        // Hidden after the base class has set up its components.
        signaturesLeftLabel.setVisible( false );
    }

    /**
     * Returns the current signature.
     */
    public DocumentModel signature (){
        return (DocumentModel) super.getModel();
    }

    @Override
    protected void signPressed(){
        // signPressed() and pinConfirmed() both call sign() on the current signature.
        signature().sign();
    }
    
    @Override
    protected void pinConfirmed(){
        signature().sign();
    }
    
    @Override
    protected void showSignaturesLeft(int num){}
    
}
