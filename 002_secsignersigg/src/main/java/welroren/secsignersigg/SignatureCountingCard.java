package welroren.secsignersigg;

/**
 * A card that allows a counted number of signatures.
 */
public interface SignatureCountingCard {
    /**
     * @return the signatures left, <code>Integer.MAX_VALUE</code> for no limit.
     */
    int getSignaturesLeft();
}
