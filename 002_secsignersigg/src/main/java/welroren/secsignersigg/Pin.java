package welroren.secsignersigg;

/**
 * A PIN given as an object.
 */
public class Pin {
    final byte[] pin;

    public Pin(byte[] pin) {
        this.pin = pin;
    }
}
