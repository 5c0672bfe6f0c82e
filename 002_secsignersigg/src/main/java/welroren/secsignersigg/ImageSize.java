package welroren.secsignersigg;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {
    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return width + " x " + height;
    }
}
