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
        at = super.getHost().getController();

        super.initialize();

        int cardtype = at.getSettings().gb();
        // Card types 2 and 3 count as DV cards; even types have a card number.
        boolean isDvCard = (cardtype == 2) || (cardtype == 3);
        boolean hasCardNr = (cardtype % 2) == 0;
        boolean display = true;
        a8.a(display, isDvCard, hasCardNr );
    }

    @Override
    protected void e() {
        super.e();
        getHost().getController().k().a( af(), 60 );
        a5.setText( getString(10090009) );
        a5.setToolTipText( getString(10090009) );
    }

    /**
     * Fill in the specific panel data.
     */
    @Override
    public void refresh() {
        // Update the information and the names of the buttons
        super.refresh();
        x();
    }

    @Override
    public void l() {
        super.l();
        // Hidden after the base class has set up its components.
        bd.setVisible( false );
    }

    /**
     * Returns the current signature.
     */
    public DocumentModel signature (){
        return (DocumentModel) super.getModel();
    }

    @Override
    protected void i(){
        // i() and j() both call y() on the current signature.
        signature().y();
    }
    
    @Override
    protected void j(){
        signature().y();
    }
    
    @Override
    protected void c(int num){}
    
}
