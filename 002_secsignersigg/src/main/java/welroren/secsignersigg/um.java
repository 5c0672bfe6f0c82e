package welroren.secsignersigg;

/**
 * Identifiers of the card operations.
 */
public class um {
    /**
     * A hash algorithm: its object identifier and the id of the card's algorithm reference.
     */
    public static class a {
        public static final a SHA256 = new a("2.16.840.1.101.3.4.2.1", 3);

        final String oid;
        final int id;

        public a(String oid, int id) {
            this.oid = oid;
            this.id = id;
        }
    }

    /**
     * A PIN of the card.
     */
    public static class b {
        /** the PIN of the signature key */
        public static final b SIGNATURE_PIN = new b(0x81);

        private final int reference;

        public b(int reference) {
            this.reference = reference;
        }

        /**
         * @return the PIN reference, P2 of VERIFY.
         */
        public int e() {
            return reference;
        }
    }
}
