package welroren.secsignersigg;

/**
 * Trust levels of a signer certificate, from the result of the chain validation. The catalog text
 * of level n is 10100000 + n.
 */
public class TrustLevels {
    public static final int TRUSTED = 1, NO_ROOT = 2, UNTRUSTED_TRUSTCENTER = 3, INVALID_CHAIN = 4;

    public static boolean isTrusted(int level) {
        return level == TRUSTED;
    }

    /**
     * @param chainResult the result of CertificateChainValidator.validateChain: 1, -1, -2 or -3
     */
    public static int of(int chainResult) {
        switch (chainResult) {
            case 1: return TRUSTED;
            case -1: return NO_ROOT;
            case -2: return UNTRUSTED_TRUSTCENTER;
            default: return INVALID_CHAIN;
        }
    }
}
