/*
 * Builds the program's message windows: createMessage logs the text and returns a Message, a
 * word-wrapped read-only text area above an OK button that disposes the window. The caller then
 * shows it with display, or with setVisible directly, which keeps it modeless.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Creates the program's message windows.
 */
public class DialogFactory {
    /**
     * A message window with an OK button.
     */
    public static class Message extends JDialog {
        Message(Window owner, String text) {
            super(owner, "Message");
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setColumns(40);
            area.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> dispose());
            JPanel bar = new JPanel();
            bar.add(ok);
            add(area, BorderLayout.CENTER);
            add(bar, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(ok);
            // Packing first gives the window its final size, so setLocationRelativeTo can centre
            // it over the owner.
            pack();
            setLocationRelativeTo(owner);
        }

        /**
         * Shows the message.
         *
         * @param modal wait until it is closed
         * @param beep  sound the system beep first
         */
        public void display(boolean modal, boolean beep) {
            if (beep) Toolkit.getDefaultToolkit().beep();
            // Modality must be set before setVisible; when modal, setVisible blocks until OK
            // disposes the window.
            setModal(modal);
            setVisible(true);
        }
    }

    public Message createMessage(Window owner, String text) {
        // Every created message is logged, even one that is never shown.
        Log.info("Message: " + text);
        return new Message(owner, text);
    }
}
