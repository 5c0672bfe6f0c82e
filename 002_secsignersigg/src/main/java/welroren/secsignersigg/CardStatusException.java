package welroren.secsignersigg;

/**
 * The card answered with a status word other than 9000.
 */
public class CardStatusException extends Exception {
    private final int statusWord;

    public CardStatusException(int sw1, int sw2, String message) {
        super(message + String.format(" (status %02X%02X)", sw1 & 0xff, sw2 & 0xff));
        statusWord = (sw1 & 0xff) << 8 | (sw2 & 0xff);
    }

    /**
     * @return the status word, for example 0x6982.
     */
    public int getStatusWord() {
        return statusWord;
    }
}
