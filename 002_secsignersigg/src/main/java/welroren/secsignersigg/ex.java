package welroren.secsignersigg;

/**
 * A PIN given as an object.
 */
public class ex {
    final byte[] pin;

    public ex(byte[] pin) {
        this.pin = pin;
    }
}
