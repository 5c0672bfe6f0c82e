package welroren.secsignersigg;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Loads the program's images (such as "gfx/pfeil.gif") from the class path.
 */
public class ImageLoader {
    private final HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

    /**
     * @return the image, <code>null</code> if there is none under the name.
     */
    public synchronized ImageIcon getIcon(String name) {
        if (!icons.containsKey(name)) {
            URL url = ImageLoader.class.getResource("/" + name);
            if (url == null) Log.warn("Missing image " + name);
            icons.put(name, url == null ? null : new ImageIcon(url));
        }
        return icons.get(name);
    }
}
