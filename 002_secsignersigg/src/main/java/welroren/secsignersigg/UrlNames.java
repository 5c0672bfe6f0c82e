package welroren.secsignersigg;

import java.io.File;

/**
 * Names of documents and signatures given by path or URL.
 */
public class UrlNames {
    /**
     * @return the last part of the path, <code>null</code> for <code>null</code>.
     */
    public static String toDisplayName(String url) {
        return url == null ? null : new File(url).getName();
    }
}
