/*
 * Builds a new RenderingHints set on each call that turns on antialiasing for shapes and text and
 * asks for quality rendering, so a caller can change its copy without affecting others.
 */
package welroren.secsignersigg;

import java.awt.RenderingHints;

/**
 * The rendering hints of page drawing: antialiased quality rendering.
 */
public class RenderingHintsFactory {
    public static RenderingHints create() {
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return hints;
    }
}
