package welroren.secsignersigg;

/**
 * Identifiers of the card operations.
 */
public class CardIds {
    /**
     * A hash algorithm: its object identifier and the id of the card's algorithm reference.
     */
    public static class HashAlgorithm {
        public static final HashAlgorithm SHA256 = new HashAlgorithm("2.16.840.1.101.3.4.2.1", 3);

        final String oid;
        final int id;

        public HashAlgorithm(String oid, int id) {
            this.oid = oid;
            this.id = id;
        }
    }

    /**
     * A PIN of the card.
     */
    public static class PinReference {
        /** the PIN of the signature key */
        public static final PinReference SIGNATURE_PIN = new PinReference(0x81);

        private final int reference;

        public PinReference(int reference) {
            this.reference = reference;
        }

        /**
         * @return the PIN reference, P2 of VERIFY.
         */
        public int getReference() {
            return reference;
        }
    }
}
