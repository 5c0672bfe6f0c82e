package welroren.secsignersigg;

import javax.swing.JButton;

/**
 * A button with the program's images for its states and a text.
 */
public class ImageButton extends JButton {
    private ImageLoader loader;

    public void setImageLoader(ImageLoader loader) {
        this.loader = loader;
    }

    public void setImage(String name) {
        setIcon(loader.getIcon(name));
    }

    public void setRolloverImage(String name) {
        setRolloverIcon(loader.getIcon(name));
    }

    public void setDisabledImage(String name) {
        setDisabledIcon(loader.getIcon(name));
    }
}
