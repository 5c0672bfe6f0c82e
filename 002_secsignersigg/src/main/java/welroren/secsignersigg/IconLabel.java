package welroren.secsignersigg;

import javax.swing.JLabel;

/**
 * A label that shows one of the program's images.
 */
public class IconLabel extends JLabel {
    private ImageLoader loader;

    public void setImageLoader(ImageLoader loader) {
        this.loader = loader;
    }

    public void setImage(String name) {
        setIcon(loader.getIcon(name));
    }
}
