package welroren.secsignersigg;

/**
 * A card or token operation cannot be done.
 */
public class pu extends Exception {
    public pu(String message) {
        super(message);
    }
}
