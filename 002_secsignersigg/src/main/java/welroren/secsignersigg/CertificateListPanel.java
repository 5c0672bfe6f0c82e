package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The panel for selecting a certificate of a signature.
 *
 */
public class CertificateListPanel extends sl {
    private ro controller;
    /**
     * Parallel to listModel: row i of the list shows entries[i]. Row 0 is the certificate of
     * signer 0, followed by the certificates from sigObj.a(sigCert, 0).
     */
    private Vector<m3> entries =
            new Vector<m3>();
    private DefaultListModel<String> listModel = new DefaultListModel<String>();

    // Title Label
    fh titleLabel = new fh();
    // Border for list box
    JScrollPane listScroll = new JScrollPane();
    // Selection list
    JList<String> list = new JList<String>();
    // Arrow icon
    fd arrowIcon = new fd();
    // Details button
    private fe detailsButton;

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
    public void b() {
        super.b();
        controller = aa().i();

        b1 myImageManagerClass = ak.a();

        setLayout(null);

        // Initialize buttons
        detailsButton = ak.d(
            60);
        // Initialize title label line
        titleLabel.setLayout(null);
        titleLabel.setFont(an);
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

        titleLabel.setText(g(10230001));
        arrowIcon.a(myImageManagerClass);
        arrowIcon.a("gfx/pfeil.gif");

        // init list
        list.setModel(this.listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(al);
        loadEntries();
        // Preselects the first row so the details button has a selection to pass on.
        list.setSelectedIndex( 0 );

        titleLabel.setForeground(p);

        ListButtonListener bl = new ListButtonListener();
        detailsButton.addActionListener(bl);
    }

    @Override
    public void c() {
    }

    private final s6 dialogData(){
        return (s6) super.ab();
    }

    /**
     * Passes the selected certificate on and shows the OCSP panel.
     * @param e The ActionEvent that started this action.
     */
    private final void showSelected( ActionEvent e ) {
        // Stores the selected certificate in the dialog data before switching to the OCSP panel.
        dialogData().a(
                    entries.elementAt(list.getSelectedIndex()));
        b( "DlgOCSP" );
    }

    private final void loadEntries(){
        try {
            eo sigObj = dialogData().h();
            // Only signer 0 of the signature is listed.
            nj sigCert = sigObj.a(0);
            listModel.addElement(g(10230002) +
                        sigCert.t().t() + g(10230003) +
                        sigCert.m() + ")");
            entries.addElement(sigCert);

            Enumeration<m0> caCert = sigObj.a(sigCert, 0);
            while (caCert.hasMoreElements()) {
                m0 cert = (m0) caCert.nextElement();
                String str = g(10230004) +
                    cert.m();
                String c = cert.c();
                if (null != c)
                    str = str + ": " + c;
                // Each label is added right before its certificate, which keeps the list rows and
                // entries at the same index.
                listModel.addElement(str);
                entries.addElement(cert);
            }
        } catch ( Exception ex ){
            ia.a(ex);
            String errMsg = g(90000018)
                    + ex.getMessage();
            controller.n().a(v(), errMsg).setVisible(true);
        }
    }
}
