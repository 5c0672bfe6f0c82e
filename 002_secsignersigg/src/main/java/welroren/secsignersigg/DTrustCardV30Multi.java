package welroren.secsignersigg;

/**
 * Class to use D-Trust V3.0 Multi card for an unlimited signature count.
 *
 */
public class DTrustCardV30Multi extends DTrustCardV30 implements SignatureCountingCard {

    protected DTrustCardV30Multi (CardConnection connection )
        throws CardStatusException, OperationException
    {
        super( connection );
    }

    @Override
    public int getSignaturesLeft() {
        // MAX_VALUE stands for an unlimited signature count.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getCardType(){
        return "D-Trust card V3.0 Multi";
    }
}
