package welroren.secsignersigg;

/**
 * A card, token or online check operation cannot be done. Its code tells why: 313 the OCSP
 * responder answered with an error, 316 the certificate names no OCSP responder, 0 other reasons.
 */
public class OperationException extends Exception {
    private final int code;

    public OperationException(String message) {
        this(0, message);
    }

    public OperationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
