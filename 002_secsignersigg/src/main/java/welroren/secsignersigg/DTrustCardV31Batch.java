package welroren.secsignersigg;

import welroren.secsignerext.MessageCatalog;

/**
 * Class to use D-Trust V3.1 Batch card, which allows at most 100 signatures
 * until the counter is reset.
 *
 */
public class DTrustCardV31Batch extends DTrustCardV31 implements SignatureCountingCard {

    /** Number of signatures made since the counter was reset. */
    private int batchUsed = 100;

    protected DTrustCardV31Batch (CardConnection connection )
        throws CardStatusException, OperationException
    {
        super( connection );
    }

    @Override
    public void verifyPin(byte key[])
        throws CardStatusException, OperationException
    {
        batchUsed = 0;
        super.verifyPin( key );
    }

    @Override
    public void verifyPin( Pin key )
        throws CardStatusException, OperationException
    {
        batchUsed = 0;
        super.verifyPin( key );
    }

    @Override
    public void resetSecurityStatus(  )
        throws CardStatusException, OperationException
    {
        // resetSecurityStatus() exhausts the counter again, blocking signing until the next reset.
        batchUsed = 100;
        super.resetSecurityStatus();
    }

    @Override
    protected byte[] performSecurityOperation( byte[] hashValue,
        int hashOIDAlgorithm, boolean rsaPSS,
        CardIds.HashAlgorithm hashOID, int aid, boolean doSign )
            throws CardStatusException, OperationException
    {
        if( doSign ) {
            // Only real signing counts. The slot is used before the card call, so a failed
            // signature still consumes it.
            if( batchUsed >= 100 )
                throw new OperationException( MessageCatalog.getMessage(
                    12000014, "100" ) );
            batchUsed++;
        }
        return super.performSecurityOperation( hashValue, hashOIDAlgorithm, rsaPSS,
            hashOID, aid, doSign );
    }

    @Override
    public int getSignaturesLeft() {
        // Example: 3 signatures after a reset give 97.
        return 100 - batchUsed;
    }
    
    @Override
    public String getCardType(){
        return "D-Trust card V3.1 Batch";
    }
}
