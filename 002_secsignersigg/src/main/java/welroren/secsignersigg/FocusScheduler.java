package welroren.secsignersigg;

import java.awt.Component;

import javax.swing.Timer;

/**
 * Gives a component the keyboard focus once its window is shown.
 */
public class FocusScheduler {
    /**
     * Asks for the focus after the delay in milliseconds.
     */
    public void requestFocus(Component component, int delay) {
        Timer timer = new Timer(delay, e -> component.requestFocusInWindow());
        timer.setRepeats(false);
        timer.start();
    }
}
