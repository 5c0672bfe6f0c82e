package welroren.secsignersigg;

/**
 * A D-Trust V3.1 card, used like its V3.0 predecessor.
 */
public class DTrustCardV31 extends DTrustCardV30 {
    protected DTrustCardV31(CardConnection connection) throws CardStatusException, OperationException {
        super(connection);
    }

    @Override
    public String getCardType() {
        return "D-Trust card V3.1";
    }
}
