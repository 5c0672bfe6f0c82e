package welroren.secsignersigg;

/**
 * The header data of a PNG or JPEG image.
 */
public class Image {
    private final int width;
    private final int height;
    final int components;

    Image(int width, int height, int components) {
        this.width = width;
        this.height = height;
        this.components = components;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
