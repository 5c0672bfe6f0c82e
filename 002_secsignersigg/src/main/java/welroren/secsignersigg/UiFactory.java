package welroren.secsignersigg;

import java.awt.Font;
import java.awt.Insets;

/**
 * Creates the program's buttons and holds its image loader.
 */
public class UiFactory {
    private static final ImageLoader LOADER = new ImageLoader();
    private static final int HEIGHT = 22;

    public static ImageLoader getImageLoader() {
        return LOADER;
    }

    /**
     * @return a button of the width with the text, its image and the image shown under the mouse.
     */
    public static ImageButton createButton(String offImage, String onImage, String text, int width) {
        ImageButton button = createTextButton(text, width);
        configureButton(offImage, onImage, button, text, width);
        return button;
    }

    public static void configureButton(String offImage, String onImage, ImageButton button, String text, int width) {
        button.setImageLoader(LOADER);
        button.setImage(offImage);
        button.setRolloverImage(onImage);
        button.setText(text);
        button.setSize(width, HEIGHT);
    }

    public static ImageButton createTextButton(String text, int width) {
        ImageButton button = new ImageButton();
        button.setText(text);
        button.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        button.setMargin(new Insets(0, 2, 0, 2));
        button.setSize(width, HEIGHT);
        return button;
    }

    /**
     * @return the OK button of a panel.
     */
    public static ImageButton createDefaultButton(int width) {
        return createTextButton("OK", width);
    }
}
