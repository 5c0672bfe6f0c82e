package welroren.secsignersigg;

/**
 * Gives the code of a character in an encoding.
 */
public interface CharEncoder {
    int encode(char c);
}
