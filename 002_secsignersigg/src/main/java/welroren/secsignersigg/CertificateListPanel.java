package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.X509Certificate;

/**
 * The panel for selecting a certificate of a signature.
 *
 */
public class CertificateListPanel extends DialogPanel {
    private AppController controller;
    /**
     * Parallel to listModel: row i of the list shows entries[i]. Row 0 is the certificate of
     * signer 0, followed by the certificates from getIssuerCertificates(sigCert, 0).
     */
    private Vector<CertificateBase> entries =
            new Vector<CertificateBase>();
    private DefaultListModel<String> listModel = new DefaultListModel<String>();

    // Title Label
    HeaderLabel titleLabel = new HeaderLabel();
    // Border for list box
    JScrollPane listScroll = new JScrollPane();
    // Selection list
    JList<String> list = new JList<String>();
    // Arrow icon
    IconLabel arrowIcon = new IconLabel();
    // Details button
    private ImageButton detailsButton;

    // Listener to buttons
    class ListButtonListener implements ActionListener {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == detailsButton)
                showSelected(e);
        }
    }

    // Constructor for the information panel.
    public CertificateListPanel() {
    }

    /**Creates and initializes the Panel elements. */
    @Override
    public void initialize() {
        super.initialize();
        controller = getHost().getController();

        ImageLoader myImageManagerClass = UiFactory.getImageLoader();

        setLayout(null);

        // Initialize buttons
        detailsButton = UiFactory.createDefaultButton(
            60);
        // Initialize title label line
        titleLabel.setLayout(null);
        titleLabel.setFont(plainFont);
        titleLabel.setBounds(15, 47, 535, 22);

        // init list frame.
        listScroll.setOpaque(true);
        add(titleLabel);

        // init list
        listScroll.setBounds(15, 81, 535, 297);
        listScroll.getViewport().add(list);
        list.setBounds(0, 0, 532, 294);
        this.add(listScroll);

        // init arrow icon
        arrowIcon.setBounds(0, 48, 13, 13);
        add(this.arrowIcon);

        // add buttons
        detailsButton.setLocation(454, 393);
        add(detailsButton);

        titleLabel.setText(getString(10230001));
        arrowIcon.setImageLoader(myImageManagerClass);
        arrowIcon.setImage("gfx/pfeil.gif");

        // init list
        list.setModel(this.listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(captionFont);
        loadEntries();
        // Preselects the first row so the details button has a selection to pass on.
        list.setSelectedIndex( 0 );

        titleLabel.setForeground(textColor);

        ListButtonListener bl = new ListButtonListener();
        detailsButton.addActionListener(bl);
    }

    @Override
    public void refresh() {
    }

    private final DocumentModel dialogData(){
        return (DocumentModel) super.getModel();
    }

    /**
     * Passes the selected certificate on and shows the OCSP panel.
     * @param e The ActionEvent that started this action.
     */
    private final void showSelected( ActionEvent e ) {
        if (list.getSelectedIndex() < 0)
            return;
        // Stores the selected certificate in the dialog data before switching to the OCSP panel.
        dialogData().setChosenCertificate(
                    entries.elementAt(list.getSelectedIndex()));
        switchToDialog( "DlgOCSP" );
    }

    private final void loadEntries(){
        try {
            SignatureContainer sigObj = dialogData().getSignatureContainer();
            // Only signer 0 of the signature is listed.
            X509Certificate sigCert = sigObj.getSignerCertificate(0);
            listModel.addElement(getString(10230002) +
                        sigCert.getSubject().getDisplayName() + getString(10230003) +
                        sigCert.getSerialNumber() + ")");
            entries.addElement(sigCert);

            Enumeration<X509Certificate> caCert = sigObj.getIssuerCertificates(sigCert, 0);
            while (caCert.hasMoreElements()) {
                X509Certificate cert = caCert.nextElement();
                String str = getString(10230004) +
                    cert.getSerialNumber();
                String c = cert.getDisplayName();
                if (null != c)
                    str = str + ": " + c;
                // Each label is added right before its certificate, which keeps the list rows and
                // entries at the same index.
                listModel.addElement(str);
                entries.addElement(cert);
            }
        } catch ( Exception ex ){
            Log.exception(ex);
            String errMsg = getString(90000018)
                    + ex.getMessage();
            controller.getDialogFactory().createMessage(getOwnerWindow(), errMsg).setVisible(true);
        }
    }
}
