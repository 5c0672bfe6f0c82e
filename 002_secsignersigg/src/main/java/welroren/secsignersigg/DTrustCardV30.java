package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

import welroren.secsignerext.MessageCatalog;

/**
 * Class to implement access to a D-Trust V3.0 signature card.
 *
 * The implementations for the Multi and the Batch version are in the
 * subclasses DTrustCardV30Multi and DTrustCardV30Batch.
 *
 */
public class DTrustCardV30 extends SignatureCard {

    /**
     * Creates an appropriate D-Trust card object for the card type V3.0.
     * When creating a D-Trust V3.0 card you have to check the card
     * number and decide if it is the Single, the Batch or the Multi version of this card.
     */
    static public DTrustCardV30 create (CardConnection connection )
        throws CardStatusException, OperationException
    {
        // A base instance is created first only to read the token info and card number. It may
        // then be replaced by the matching subclass.
        DTrustCardV30 card = new DTrustCardV30 (connection );

        String tokenInfo = card.getTokenInfo();
        Log.debug("tokenInfo " + tokenInfo);

        byte[] cardNumber = card.getCardNumber();
        Log.debug("Card number " + HexUtils.encode(cardNumber));
        // Byte 5 is read below, so at least six bytes are required.
        if( null == cardNumber || cardNumber.length <= 5 )
            throw new OperationException( "D-Trust card V3.0 with illegal card number " +
                HexUtils.encode( cardNumber ) );

        // The sub type is in the high nibble of byte 5 of the card number.
        int subType = (cardNumber[5] & 0xf0) >> 4;
        // Example: byte 5 = 0x3A gives subtype 3, so a Multi card. Subtypes 1 and 2 keep the base
        // class, and any other subtype is rejected.
        switch( subType ) {
            case 1:
            case 2:
                break;
            case 3: // Multi card
                card = new DTrustCardV30Multi (connection );
                break;
            case 4: // Batch card
                card = new DTrustCardV30Batch (connection );
                break;
            default:
                throw new OperationException( "D-Trust card V3.0 type " + tokenInfo +
                    " not supported." );
        }
        return card;
    }

    /**
     * Constructs the object wrapping the card. Don't call constructor directly,
     * use create().
     */
    protected DTrustCardV30 (CardConnection connection )
        throws CardStatusException, OperationException
    {
        super ( connection );
    }

    @Override
    public byte[] sign( byte[] hashValue )
        throws CardStatusException, OperationException
    {
        selectSignatureApplication();
        return signWithDecrypt( hashValue, hashAlgorithm, keyReference.byteValue());
    }

    /**
     * Computes a signature on a hash value by using the given AID.
     * @param hashValue hash to be signed.
     * @param hashOIDAlgorithm Object ID of hash algorithm used.
     * @param aid The AID to use when building the signature.
     */
    protected byte[] signWithDecrypt( byte[] hashValue,
        CardIds.HashAlgorithm hashOIDAlgorithm, int aid )
            throws CardStatusException, OperationException
    {
        // Hashes longer than 249 bytes are rejected before the card is touched.
        if (hashValue.length > 249)
            throw new OperationException("Hash is to long ("
                + hashValue.length + ").");

        // modulusLength holds the modulus length. readModulusLength() is tried once to determine
        // it, and if it is still 0 signing fails with error 106.
        if( 0 == this.modulusLength )
            readModulusLength();

        if( 0 == this.modulusLength )
            throw new CardStatusException(
                106, 0,
                "Cannot compute signature with decrypt function, because the " +
                "length of the modulus is unknown" );

        // Handcrafted signature creation
        byte[] encoded = Pkcs1.encodeBlock( hashValue,
                modulusLength , (byte) 0x01 );
        try {
            return decipher( encoded, hashOIDAlgorithm, aid );
        } catch( CardStatusException cex ) {
            // The card status word is split into high and low byte, for example 0x6982 becomes
            // 0x69, 0x82.
            throw new CardStatusException( cex.getStatusWord() >> 8, cex.getStatusWord() & 0xff,
                    "Cannot compute signature with decrypt function." );
        }

    }

    @Override
    protected byte[] computeSignature(byte[] hashValue,
                                               CardIds.HashAlgorithm hashOIDAlgorithm,
                                               int aid)
        throws CardStatusException, OperationException {

        byte[] re = super.computeSignature( hashValue,
            hashOIDAlgorithm, aid );
        // Only for batch version
        if( isBatchCard() )
            pinVerified = false;
        return re;
    }

    @Override
    protected byte[] decipher( byte[] hashValue,
                                               CardIds.HashAlgorithm hashOIDAlgorithm,
                                               int aid)
        throws CardStatusException, OperationException {
        byte[] re;
        try {
            re = super.decipher( hashValue,
                hashOIDAlgorithm, aid );
        } catch( CardStatusException cex ) {
            // 0x6982 is the ISO 7816 status word "security status not satisfied". pinVerified is
            // cleared before the exception is rethrown.
            if( 0x6982 == cex.getStatusWord() )
                pinVerified = false;
            throw cex;
        }
        // Only for batch version
        if( isBatchCard() )
            pinVerified = false;
        return re;
    }

    /**
     * Returns text with the card type.
     */
    @Override
    public String getCardType() {
        return "D-Trust card V3.0";
    }

    /**
     * Returns true if this card should be used as batch card.
     */
    private boolean isBatchCard(){
        return false;
    }

    /**
     * Returns true, because an explicit signature public key
     * selection is needed.
     */
    @Override
    protected boolean needsSecurityEnvironment() {
        return true;
    }

    /**
     * Sets the security environment for the given key reference.
     */
    @Override
    protected void setSecurityEnvironment( int ins, int algID, boolean rsaPSS,
        CardIds.HashAlgorithm hashOID, int keyReference )
            throws CardStatusException, OperationException
    {
        // Create parts APDU.
        ByteArrayOutputStream baos =
            new ByteArrayOutputStream();

        // MANAGE SECURITY ENVIRONMENT APDU: CLA 00, INS 22, P1 41, and P2 set to ins.
        baos.write( 0 );
        // MANAGE SECURITY ENVIRONMENT
        baos.write( 0x22 );
        baos.write( 0x41 );

        baos.write( ins );

        // Lc counts the data bytes. 84 01 kr gives 3. For 0xB6 it adds 89 02 13 23, making 7 for
        // PKCS#1, or 89 03 13 33 len, making 8 for PSS.
        int length = 3;
        if( ins == 0xB6 )
            length = rsaPSS ? 8 : 7;
        baos.write( length ); // L

        // tag for the key reference
        baos.write( 0x84 );
        // length
        baos.write( 0x01 );
        // Key reference
        baos.write( 0x80 + keyReference );

        if( ins == 0xB6 ) {
            // tag for the algorithm reference
            baos.write( 0x89 );
            if( rsaPSS ) {
                byte length89 = 16;
                // Each supported algID maps to a fixed last PSS parameter byte. Any other ID is
                // rejected.
                switch( algID ) {
                    case 1:
                        length89 = 16;
                        break;
                    case 2:
                        length89 = 96;
                        break;
                    case 3:
                        length89 = 48;
                        break;
                    case 4:
                        length89 = 64;
                        break;
                    case 5:
                        length89 = 80;
                        break;
                    case 6:
                        length89 = 32;
                        break;
                    default:
                        throw new OperationException( "Invalid hash alg ID for PSS with "
                            + "D-Trust V3.0 " + algID );
                }
                // PSS parameters
                baos.write( 0x03 ); // Length
                baos.write( 0x13 );
                baos.write( 0x33 );
                baos.write( length89 );
            } else {
                // PKCS#1 parameters
                baos.write( 0x02 ); // Length
                baos.write( 0x13 );
                baos.write( 0x23 );
            }
        }
        byte[] re = transmit( baos.toByteArray() );
        // Anything but status word 9000 raises CardStatusException carrying SW1 and SW2.
        if( re[re.length - 2] != (byte) 0x90 ||
            re[re.length - 1] != 0x00 )
                throw new CardStatusException(
                    re[re.length - 2], re[re.length - 1],
                    MessageCatalog.getMessage( 13000025, "" +
                        keyReference ) );
    }

    /**
     * Queries the PIN status with a VERIFY command without data and returns
     * the status word.
     */
    @Override
    protected int getPinStatus( CardIds.PinReference pid )
        throws OperationException
    {
        // VERIFY without data
        byte[] command = new byte[4];
        // VERIFY with class byte 0x80 and no data, so the card only answers with the PIN status
        // word.
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x20;
        command[2] = (byte) 0x00;
        command[3] = (byte) pid.getReference();

        // Send command
        byte[] re = transmit( command );
        // Compute Sw
        return ( (re[re.length - 2] & 0xff) & 0xff ) << 8
            | ( re[re.length - 1] & 0xff ) & 0xff;
    }
}
