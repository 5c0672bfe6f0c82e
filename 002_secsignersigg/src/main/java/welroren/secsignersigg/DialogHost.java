package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog window that shows the program's panels by name, one at a time, above a bar with its
 * close button.
 */
public class DialogHost extends JDialog {
    /** the panels by the names the program opens them with */
    static final Map<String, Supplier<DialogPanel>> PANELS = new HashMap<String, Supplier<DialogPanel>>();
    static {
        PANELS.put("DlgVerify", SignatureDetailsPanel::new);
        PANELS.put("DlgSelectSigner", SignerChoicePanel::new);
        PANELS.put("DlgShowDocument", DocumentPanel::new);
        PANELS.put("VerifySigDetail", VerificationDetailsPanel::new);
        PANELS.put("DlgSelectCert", CertificateListPanel::new);
        PANELS.put("DlgOCSP", SignatureCheckPanel::new);
        PANELS.put("DlgSigner", SignerDetailsPanel::new);
    }

    private final AppController controller;
    private final Object model;
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final HashMap<String, DialogPanel> panels = new HashMap<String, DialogPanel>();
    private DialogPanel current;
    /** there are no options to set: the button stays hidden */
    final JButton optionsButton = new JButton("Options");
    final JButton closeButton = new JButton("Close");

    public DialogHost(Window owner, AppController controller, Object model) {
        super(owner, "Signature verification", ModalityType.MODELESS);
        this.controller = controller;
        this.model = model;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        content.setPreferredSize(new Dimension(getContentWidth(), getContentHeight()));
        optionsButton.setVisible(false);
        closeButton.addActionListener(e -> current.close());
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                current.close();
            }
        });
        buttonBar.add(optionsButton);
        buttonBar.add(closeButton);
        add(content, BorderLayout.CENTER);
        add(buttonBar, BorderLayout.SOUTH);
    }

    public AppController getController() {
        return controller;
    }

    public Object getModel() {
        return model;
    }

    public int getContentWidth() {
        return 790;
    }

    public int getContentHeight() {
        return 496;
    }

    /**
     * @return the height kept free below the panels' bottom buttons.
     */
    public int getBottomOffset() {
        return 40;
    }

    public JComponent getButtonBar() {
        return buttonBar;
    }

    /**
     * Shows the dialog with the named panel.
     */
    public void open(String name) {
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        switchToDialog(name);
    }

    /**
     * Shows the named panel, built the first time, and refreshes it.
     */
    public void switchToDialog(String name) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> switchToDialog(name));
            return;
        }
        DialogPanel panel = panels.get(name);
        if (panel == null) {
            if (!PANELS.containsKey(name)) throw new IllegalArgumentException("No dialog " + name);
            panel = PANELS.get(name).get();
            panel.attach(this);
            panels.put(name, panel);
            content.add(panel, name);
            panel.initialize();
        }
        current = panel;
        cards.show(content, name);
        content.revalidate();
        panel.refresh();
    }

    /**
     * Opens the named panel in a new dialog over this one.
     */
    public void showDialog(String name) {
        SwingUtilities.invokeLater(() -> new DialogHost(this, controller, model).open(name));
    }
}
