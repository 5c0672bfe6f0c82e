package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.secsignerext.MessageCatalog;

/**
 * A panel of the program's dialogs. The dialog host that shows it gives it the controller and the
 * model; {@link #initialize()} builds it once, {@link #refresh()} fills it each time it is shown.
 */
public class DialogPanel extends JPanel {
    protected Font plainFont = new Font(Font.DIALOG, Font.PLAIN, 12);
    protected Font captionFont = new Font(Font.DIALOG, Font.BOLD, 12);
    protected Font mutedFont = new Font(Font.DIALOG, Font.ITALIC, 12);
    protected Font infoFont = new Font(Font.DIALOG, Font.BOLD | Font.ITALIC, 12);
    protected Color textColor = Color.black;
    protected Color errorColor = new Color(0xb0, 0, 0);
    protected Color okColor = new Color(0, 0x80, 0);
    protected Color noteColor = Color.gray;
    protected Color panelBackground = Color.white;
    protected Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    protected int bottomMargin = 10;
    protected boolean showHeader;
    protected JButton optionsButton;
    protected JButton closeButton;
    private DialogHost host;

    void attach(DialogHost host) {
        this.host = host;
        showHeader = host.getController().getSettings().isHeaderShown();
        optionsButton = host.optionsButton;
        closeButton = host.closeButton;
        setBackground(panelBackground);
    }

    /**
     * Builds the panel's components.
     */
    public void initialize() {
    }

    /**
     * Fills the panel when it is shown.
     */
    public void refresh() {
        updateContent();
    }

    public void updateContent() {
    }

    /**
     * Fills the panel that shows a single entry.
     */
    public void updateCompactView() {
        updateContent();
    }

    public DialogHost getHost() {
        return host;
    }

    public Object getModel() {
        return host.getModel();
    }

    public String getString(int id) {
        return MessageCatalog.getMessage(id);
    }

    public String formatString(int id, String argument) {
        return MessageCatalog.getMessage(id, argument);
    }

    public Window getOwnerWindow() {
        return host;
    }

    /**
     * Shows the named panel in this dialog instead of this one.
     */
    public void switchToDialog(String name) {
        host.switchToDialog(name);
    }

    /**
     * Opens the named panel in a dialog of its own.
     */
    public void showDialog(String name) {
        host.showDialog(name);
    }

    public void showText(String caption, String text, String contentType) {
        showTextWithSave(caption, text, contentType, null, null);
    }

    /**
     * Shows the text in a window; with data, its save button saves the data as a file of the pattern.
     *
     * @param contentType "text/html" for HTML, <code>null</code> for plain text
     */
    public void showTextWithSave(String caption, String text, String contentType, byte[] data, String pattern) {
        JDialog window = new JDialog(host, caption);
        JComponent view;
        if ("text/html".equals(contentType)) {
            javax.swing.JEditorPane pane = new javax.swing.JEditorPane(contentType, text);
            pane.setEditable(false);
            view = pane;
        } else {
            JTextArea area = new JTextArea(text, 25, 80);
            area.setEditable(false);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            view = area;
        }
        window.add(new JScrollPane(view), BorderLayout.CENTER);
        JPanel bar = new JPanel();
        if (data != null) {
            JButton save = new JButton(getString(91000009));
            save.addActionListener(e -> {
                try {
                    host.getController().saveAs(data, pattern, null);
                } catch (Exception ex) {
                    Log.exception(ex);
                    host.getController().getDialogFactory().createMessage(window, getString(90000018) + ex.getMessage()).setVisible(true);
                }
            });
            bar.add(save);
        }
        JButton close = new JButton("Close");
        close.addActionListener(e -> window.dispose());
        bar.add(close);
        window.add(bar, BorderLayout.SOUTH);
        window.pack();
        window.setLocationRelativeTo(host);
        window.setVisible(true);
    }

    public void setDefaultButton(JButton button) {
        host.getRootPane().setDefaultButton(button);
    }

    public JComponent getButtonBar() {
        return host.getButtonBar();
    }

    /**
     * Closes the dialog, as its close button does.
     */
    public void close() {
        host.dispose();
    }

    /**
     * Closes the dialog.
     */
    public void finish() {
        host.dispose();
    }
}
