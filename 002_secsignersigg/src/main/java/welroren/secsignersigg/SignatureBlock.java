package welroren.secsignersigg;

/**
 * The DER bytes of a signed block inside a signature, such as a time stamp token.
 */
public class SignatureBlock {
    private final byte[] encoded;

    public SignatureBlock(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
