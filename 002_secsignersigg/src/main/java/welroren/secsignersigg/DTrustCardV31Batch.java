package welroren.secsignersigg;

import welroren.secsignerext.MessageCatalog;

/**
 * Class to use D-Trust V3.1 Batch card, which allows at most 100 signatures
 * until the counter is reset.
 *
 */
public class DTrustCardV31Batch extends t4 implements ux {

    /** Number of signatures made since the counter was reset. */
    private int batchUsed = 100;

    protected DTrustCardV31Batch (th mpc )
        throws uf, pu
    {
        super( mpc );
    }

    @Override
    public void c(byte key[])
        throws uf, pu
    {
        batchUsed = 0;
        super.c( key );
    }

    @Override
    public void b( ex key )
        throws uf, pu
    {
        batchUsed = 0;
        super.b( key );
    }

    @Override
    public void aa(  )
        throws uf, pu
    {
        // aa() exhausts the counter again, blocking signing until the next reset.
        batchUsed = 100;
        super.aa();
    }

    @Override
    protected byte[] a( byte[] hashValue,
        int hashOIDAlgorithm, boolean rsaPSS,
        um.a hashOID, int aid, boolean doSign )
            throws uf, pu
    {
        if( doSign ) {
            // Only real signing counts. The slot is used before the card call, so a failed
            // signature still consumes it.
            if( batchUsed >= 100 )
                throw new pu( MessageCatalog.getMessage(
                    12000014, "100" ) );
            batchUsed++;
        }
        return super.a( hashValue, hashOIDAlgorithm, rsaPSS,
            hashOID, aid, doSign );
    }

    @Override
    public int ab() {
        // Example: 3 signatures after a reset give 97.
        return 100 - batchUsed;
    }
    
    @Override
    public String u(){
        return "D-Trust card V3.1 Batch";
    }
}
