/*
 * Runs OCSP revocation checks on a signature's certificate chain on a background thread and shows
 * the outcome. refresh() takes the signature container, or, when there is none, a single
 * certificate from the raw signature or the external certificates, and then starts
 * OcspCheckThread. The thread works out the signer certificate and a signing time, and validates
 * the chain into a certificate path. It then queries OCSP for each neighbouring pair in that path,
 * writes the status, icon and HTML detail text, and adds the responses to the document model. In
 * automatic mode it walks every signer of every document, restores the earlier selection and
 * disposes the panel.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.X509Certificate;

/**
 * A panel to show the result of the OCSP checks that are performed
 * on the certificates of a signature.
 */
public class SignatureCheckPanel extends DialogPanel {
    private class OcspCheckThread extends Thread {
        public OcspCheckThread(){
            // As a daemon thread it does not keep the JVM alive if the application exits while an
            // OCSP request is still running.
            setDaemon(true);
        }

        /**
         * Checks a signature and all included certificates with OCSP.
         */
        @Override
        public void run() {
            DocumentModel signature = getSignature();

            // Save the current position
            int oldSNo = signature.getCurrentIndex();
            // The document and signer positions, and the container, are kept so that automatic
            // mode can restore them after the last signer or after a failure.
            int oldSignerNo = signature.getSignerIndex();
            SignatureContainer oldSignatureObject = signatureObject;

            // Current signature and signer position
            int sigCount = 0;
            int signerCount = 0;
            boolean auto = signature.isAutomatic();
            // A fixed certificate from refresh() cannot be combined with walking all signers.
            // Automatic mode is therefore switched off both locally and in the model.
            if (auto && null != selectedCert){
                Log.error("Cannot perform OCSP automatically: A specific certificate has been chosen.");
                auto = false;
                signature.setAutomatic(false);
            }
            int numSignatures = signature.getDocumentCount();
            // Each pass checks one signer. Without automatic mode the loop body runs once. In
            // automatic mode, continue moves to the next signer or document and break ends the
            // walk.
            do {
                if (auto) {
                    Log.debug("Performing OCSP check for signature " + sigCount + ", signer " + signerCount);
                    // The document and signer are selected in the model before the container is
                    // fetched again for this pass.
                    signature.selectDocument(sigCount);
                    signature.selectSigner(signerCount);
                    try {
                        signatureObject = signature.getSignatureContainer();
                        if ( null == signatureObject )
                            throw new ParseException("Missing signature object", 0);
                    } catch (ParseException ex) {
                        // On failure the pass goes on in manual mode, using the earlier selection
                        // and container, and the user sees an error message.
                        Log.error("Cannot perform OCSP automatically: " + ex);
                        auto = false;
                        signature.setAutomatic(false);
                        signature.selectDocument(oldSNo);
                        signature.selectSigner(oldSignerNo);
                        signatureObject = oldSignatureObject;
                        String errMsg = getString(90000013)  + " " + ex.getMessage();
                        controller.getDialogFactory().createMessage(getOwnerWindow(), errMsg).setVisible(true);
                    }
                }
                // This local shadows the panel's controller field. The error path at the end of
                // the loop reaches the field through SignatureCheckPanel.this.
                AppController controller = getHost().getController();
                CertificateBase signer = null;
                // ocspResults gets one entry per checked pair, in path order, so entry i always
                // belongs to certificate pair (i, i+1).
                LinkedList<OcspResult> ocspResults = new LinkedList<OcspResult>();
                StringBuffer message = new StringBuffer();
                Vector certPath = new Vector();
                try {
                    // The signer certificate is chosen in this order: selectedCert, then the
                    // certificate chosen in the model (manual mode only), then the signer
                    // certificate read from the container at signerNo.
                    int signerNo = signature.getSignerIndex();
                    if (!auto) {
                        signer = signature.getChosenCertificate();
                        signerNo = signature.getSignerIndex();
                    }

                    // Fetch signer certificate
                    if( null != selectedCert )
                        signer = selectedCert;
                    if (signer == null) {
                        try {
                            signer = signatureObject.getSignerCertificate(signerNo);
                        } catch (ParseException ex) {
                            Log.exception(ex);
                            throw new OperationException("Could not read the signer's certificate from the signature: " + ex.getMessage());
                        }
                    }

                    // Fetch signing time
                    CertificateChainValidator certValidator = controller.getChainValidator();
                    // Only the first signature block is used as the timestamp. Without a container
                    // there are no blocks.
                    SignatureBlock[] tsTokens = ( null == signatureObject ) ? null : signatureObject.getSignatureBlocks(signerNo);
                    Date signTime = null;
                    try {
                        SignatureParser ts = null;
                        byte[] tsMsg = null;
                        // The timestamp comes from the container's first signature block together
                        // with its signature value. Failing that, it comes from the raw signature
                        // bytes together with getTimestampedData().
                        if( null != tsTokens ) {
                            ts = new SignatureParser( tsTokens[0] );
                            Log.debug("Using the timestamp time found in the signature: " + ts.getSigningTime());
                            tsMsg = signatureObject.getSignatureValue( signerNo );
                        } else if ( null != signature.getRawSignature() ){
                            ts = new SignatureParser(new ByteArrayInputStream(signature.getRawSignature()));
                            Log.debug("Using the time of the supplied timestamp: " + ts.getSigningTime());
                            tsMsg = signature.getTimestampedData();
                        }
                        if( null != ts ){
                            Vector<String> usedCRLUrls = new Vector<String>();
                            Vector<String> usedOCSPUrls = new Vector<String>();
                            Vector usedOCSPs = new Vector();
                            // Only the boolean result of validateTimestamp is used; the URL,
                            // certificate and response vectors it fills are thrown away.
                            byte[] msgHash = null;
                            boolean addCRLsFromTimestampToDPs = false;
                            Vector allCerts = new Vector();
                            if( !ts.validateTimestamp(tsMsg, msgHash, new Date(), certValidator, usedCRLUrls,
                                    usedOCSPUrls, allCerts, usedOCSPs, 60, addCRLsFromTimestampToDPs,
                                    controller.requiresQualifiedTimestamps())){
                                // signTime stays null here, so the fallbacks below decide the
                                // date.
                                Log.warn("Cannot use the timestamp time found in the signature since the timestamp's certificate chain could not be validated.");
                            } else
                                signTime = ts.getSigningTime();
                        }
                    } catch ( Exception ex){
                        // Any failure while parsing or validating the timestamp becomes an
                        // OperationException, which the outer handler reports as an invalid
                        // result.
                        Log.exception(ex);
                        throw new OperationException("Could not parse the supplied timestamp: " + ex.getMessage());
                    }
                    // Fallback order for the signing time is the validated timestamp, then the
                    // time stored in the signature, then signature.getCheckDate().
                    if( null == signTime )
                    try {
                        signTime = ( null == signatureObject ) ? null : signatureObject.getSigningTime(signerNo);
                    } catch (ParseException ex) {
                        Log.exception(ex);
                        throw new OperationException("Could not read the signing time from the signature: " + ex.getMessage());
                    }
                    if (null == signTime) {
                        signTime = signature.getCheckDate();
                    }

                    // Check certificate chain.
                    certValidator.validateChain( signer, signTime, new Vector(),
                        new Vector<String>(), certPath, new Vector(), true, true, false, false);

                    // Perform OCSP request for revocation check
                    OcspClient ocspChecker = new OcspClient(controller.getSettings().getOcspResponder(),
                            controller.getProxyHost(), controller.getProxyPort(), controller.getConnectTimeout(),
                            controller.getReadTimeout());
                    // Do OCSP request for each certificate in the certificate
                    // path.
                    if (certPath.isEmpty()) {
                        // A path with a single entry passes this check but forms no pair. No OCSP
                        // request is made then, and the status is still set to the success text.
                        throw new OperationException("OCSP request not possible since no matching CA certificate is known.");
                    }
                    // Each entry i acts as issuer of entry i+1. A path of three certificates gives
                    // two requests: (0,1) and (1,2).
                    for (int i = 0; i < certPath.size() - 1; i++) {
                        CertificateBase caCert = (CertificateBase) certPath.get(i);
                        X509Certificate cert = (X509Certificate) certPath.get(i + 1);
                        OcspResult ocsp = new OcspResult();
                        ocspResults.add(ocsp);
                        // Check the signer's certificate at the signing
                        // time and not at the current time
                        Date signingTime = signTime;
                        // Only the first pair uses the signing time. Later pairs use getNotBefore() of the
                        // entry before the CA certificate.
                        if (i > 0)
                            signingTime = ((CertificateBase) certPath.get(i - 1)).getNotBefore();
                        // Example: for i = 2 the date is the notBefore of entry 1. For i = 0 it is
                        // signTime.
                        Log.info("Revocation in SecSigner's OCSP dialog will be checked for the date: " + signingTime);
                        ocsp.setDate(signingTime);

                        // Perform OCSP check
                        String userAgent = null;
                        // No user agent and no nonces are sent, and the no-check method is
                        // allowed.
                        boolean allowNonces = false;
                        boolean useOCSPNoCheckMethod = true;
                        try {
                            // The result object was put in the list before this call, so on an
                            // exception the list's last element holds the failing pair's result.
                            ocspChecker.check(caCert, cert, useOCSPNoCheckMethod, ocsp, userAgent, allowNonces, certValidator);
                        } catch (OperationException ex) {
                            // do not choke on a CA certificate without OCSP URL,
                            // unless it is the first one in the path
                            if (ex.getCode() != 316)
                                throw ex;
                            // Code 316 is tolerated only for pairs after the first. At i = 0 it is
                            // rethrown, and the status shows that no check was possible.
                            if (i > 0) {
                                String caDN;
                                // X509 CA certificates are named by subject. Other certificate
                                // types are named by issuer and serial number.
                                if (caCert instanceof X509Certificate)
                                    caDN = ((X509Certificate) caCert).getSubject().getName();
                                else
                                    caDN = "issuer=" + caCert.getIssuer().getName() + ", SN=" + caCert.getSerialNumber();
                                Log.warn("Revocation check of CA certificate "
                                        + caDN
                                        + " skipped since there is no OCSP URL in the certificate.");
                            } else {
                                throw ex;
                            }
                        }
                    }
                    // Reached only when every pair was checked or skipped without an exception.
                    statusLabel.setText(getString(92001005));
                    statusIcon.setImage("gfx/i_gueltig.gif");
                } catch (OperationException ex) {
                    Log.exception(ex);
                    // Every OperationException sets the invalid icon and red text. The label text
                    // is then refined by the last OCSP status and the exception code.
                    statusIcon.setImage("gfx/i_nicht_gueltig.gif");
                    statusLabel.setForeground(errorColor);
                    message.append(ex.getMessage() + "<br><br>");
                    statusLabel.setText(getString(10210009));
                    // Prepare OCSP result from  last element
                    OcspResult ocspResult = ocspResults.isEmpty() ? null :
                        ocspResults.getLast();
                    if (ocspResult != null) {
                        // Status 1 gets its own text and status 2 keeps the generic invalid text.
                        // Any other value also appends a message with the raw status number.
                        switch (ocspResult.getStatus()) {
                            case 1: {
                                statusLabel.setText(getString(92001006));
                                break;
                            }
                            case 2: {
                                statusLabel.setText(getString(10210009));
                                break;
                            }

                            default: {
                                statusLabel.setText(getString(10210009));
                                String m = getString(90000013)
                                        + "status=" + ocspResult.getStatus() + "<br><br>";
                                message.append(m);
                                break;
                            }
                        }
                    }
                    // Codes 313 and 316 replace the status-based label with text 10200016. 313
                    // also adds message 90000014 to the details.
                    if (ex.getCode() == 313) {
                        String errorString = getString(90000014);
                        message.append(errorString + "<br><br>");
                        statusLabel.setText(getString(10200016));
                    } else if (ex.getCode() == 316) {
                        // if OCSP was not possible due to missing OCSP URL
                        // inform the user about missing check
                        statusLabel.setText(getString(10200016));
                    }
                } finally {
                    // Runs after success and after any exception, so the Details button and the
                    // summary text always appear once a pass ends.
                    bDetails.setVisible(true);
                    summaryLabel.setText(getString(92001009));
                }
                // Reset on each pass. After an automatic run it holds the first response of the
                // last signer checked.
                firstOcspResponse = null;
                int i = 0;
                // i follows the order of the results, so it also indexes the CA entry of the
                // matching pair in certPath.
                for (Iterator<OcspResult> j = ocspResults.iterator(); j.hasNext();) {

                    // Fetch OCSP messages
                    OcspResult ocspResult = j.next();
                    Vector<String> ocspMessages = ocspResult.getMessages();
                    if (null != ocspMessages) {
                        for (int ii = 0; ii < ocspMessages.size(); ii++) {
                            String m = ocspMessages.elementAt(ii);
                            message.append(m + "<br>");
                        }
                    }
                    byte[] ocspResp = ocspResult.getResponse();
                    // Save the first OCSP response for the store function
                    if (i == 0)
                        firstOcspResponse = ocspResp;
                    // Add OCSP response to revocation data
                    if (null != ocspResp)
                        signature.addOcspResponse((CertificateBase) certPath.get(i), ocspResp);
                    i++;
                }

                // The collected messages use br tags and are shown as preformatted HTML in the
                // details pane.
                resultPane.setText("<html><pre>" + message + "</pre></html>");

                // Check whether last signature/signer is reached
                if (!auto)
                    break;
                else {
                    // Runs once after each automatically checked signer, before moving on.
                    signature.verifyAgain( true, false );
                    try {
                        // Signers advance first, then documents. Example: two documents with one
                        // and two signers are checked as (0,0), (1,0) and (1,1).
                        if (++signerCount < signatureObject.getSignerCount())
                            continue;
                        signerCount = 0;
                        if (++sigCount < numSignatures)
                            continue;
                        // After the last signer of the last document, the selection the user had
                        // before is restored.
                        signature.selectDocument(oldSNo);
                        signature.selectSigner(oldSignerNo);
                    } catch (Exception ex){
                        // Any error while advancing stops the walk after restoring the selection
                        // and reporting the message.
                        Log.error("An error occured when performing OCSP automatically: " + ex.getMessage());
                        signature.selectDocument(oldSNo);
                        signature.selectSigner(oldSignerNo);
                        String errMsg = getString(90000013)  + " " + ex.getMessage();
                        SignatureCheckPanel.this.controller.getDialogFactory().createMessage(getOwnerWindow(), errMsg).setVisible(true);
                    }
                    break;
                }
            } while (true);

            // update panel's accessible name
            updateAccessibleName();
            // If no panel is visible, now dispose the panel
            if (auto) {
                // The automatic flag may already have been cleared inside the loop; in that case
                // the panel stays open. disposeSuper closes it without stopping this thread, which
                // is the one running here.
                signature.setAutomatic( false );
                disposeSuper();
            }
        }
    }

    // The signature object with all checks
    private SignatureContainer signatureObject;
    // The selected user certificate in case the user selected a certificate.
    private X509Certificate selectedCert;
    // The thread that performs the OCSP checks.
    private Thread threadedTask;
    // The current controller
    private AppController controller;
    // First OCSP response, used by the store function
    private byte[] firstOcspResponse;

    // Summary Label
    private HeaderLabel summaryLabel = new HeaderLabel();

    // Function buttons: save and details.
    private ImageButton bSaveSignature;
    private ImageButton bDetails;

    // Arrow icon
    private IconLabel divider = new IconLabel();
    // Current status image.
    private IconLabel statusIcon = new IconLabel();

    // The component for the detailed message
    private JEditorPane resultPane = new JEditorPane();
    private JScrollPane resultPaneScroll = new JScrollPane();
    private JLabel statusLabel = new JLabel();
    private JLabel nameLabel = new JLabel();

    // Listener for the buttons
    class ButtonListener implements ActionListener {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == bSaveSignature) {
                saveSignature();
            } else if (source == bDetails) {
                toggleDetails();
            }
        }
    }

    /**
     * Initializes all the components.
     */
    @Override
    public void initialize() {
        super.initialize();

        setLayout(null);

        // Each button gets an off image, an on image and a label text from the resources.
        bSaveSignature = UiFactory.createButton(
            "gfx/b_dokument_speichern_off.gif",
            "gfx/b_dokument_speichern_on.gif", getString(91000009),
            71 );
        bDetails = UiFactory.createButton(
            "gfx/b_details_off.gif",
            "gfx/b_details_on.gif", getString(91000008),
            71 );

        // summary label
        summaryLabel.setFont(plainFont);
        summaryLabel.setBounds(15, 47, 535, 48);
        summaryLabel.setText(getString(92001000));
        add(summaryLabel);

        resultPaneScroll.setViewportView(resultPane);
        resultPaneScroll.setBounds(15, 151, 535, 230);
        // The details pane starts hidden and is toggled by the Details button.
        resultPaneScroll.setVisible(false);
        add(resultPaneScroll);

        // initialize resultPane
        resultPane.setFont(captionFont);
        resultPane.setEditable(false);
        // HTML editor kit
        ResultEditorKit editorKit = new ResultEditorKit(false);
        // The editor kit is set before the content type, so HTML text goes through
        // ResultEditorKit.
        resultPane.setEditorKit(editorKit);
        resultPane.setContentType("text/html");

        statusLabel.setText(getString(92001002));
        statusLabel.setFont(plainFont);
        statusLabel.setBounds(374, 93, 220, 24);
        add(statusLabel);

        nameLabel.setFont(captionFont);
        nameLabel.setText(getString(10210003));
        nameLabel.setBounds(15, 93, 230, 24);
        add(nameLabel);

        divider.setBounds(0, 50, 13, 11);
        add(this.divider);

        ImageLoader myImageManagerClass = UiFactory.getImageLoader();

        bDetails.setLocation(374, 123);
        // Hidden until a check pass ends, when the thread's finally block shows it.
        bDetails.setVisible(false);
        bDetails.setMnemonic('D');
        add(bDetails);

        bSaveSignature.setLocation(273, 396);
        // The save button follows the details view and is added to the panel only when isSaveButtonShown()
        // is true.
        bSaveSignature.setVisible(false);
        bSaveSignature.setMnemonic('S');

        statusIcon.setBounds(354, 97, 16, 16);
        add(statusIcon);

        bSaveSignature.setToolTipText(getString(91000030));

        divider.setImageLoader(myImageManagerClass);
        divider.setImage("gfx/pfeil.gif");
        statusIcon.setImageLoader(myImageManagerClass);
        statusIcon.setImage("gfx/i_waiting.gif");
        bDetails.setMnemonic('D');
        bSaveSignature.setMnemonic('S');

        summaryLabel.setForeground(textColor);
        statusLabel.setForeground(textColor);
        nameLabel.setForeground(textColor);

        // Register this object as ActionEventListener of all buttons.
        ButtonListener bl = new ButtonListener();
        bDetails.addActionListener(bl);

        // The listener for the save button is registered only when the button is added.
        if (getHost().getController().getSettings().isSaveButtonShown()) {
            add(bSaveSignature);
            bSaveSignature.addActionListener(bl);
        }
    }

    /** 
     * Starts the OCSP check thread.
     */
    @Override
    public void refresh() {
        // The field is also used by the thread's error dialogs.
        controller = getHost().getController();
        try {
            // Without a signature object a certificate must be given. It comes either as encoded
            // bytes from getRawSignature() or as the only certificate in getExternalCertificates().
            signatureObject = getSignature().getSignatureContainer();
            if ( null == signatureObject ){
                byte[] cert = getSignature().getRawSignature();
                if (null != cert){
                    selectedCert = (new SignatureParser(
                            new ByteArrayInputStream(cert))).getSignerCertificate();
                } else {
                    // If there is a single certificate contained in the supplied
                    // signature use this certificate for the OCSP check
                    X509Certificate[] certs = getSignature().getExternalCertificates();
                    // A null array counts as zero certificates, so both a missing array and more
                    // than one certificate throw.
                    if( (null == certs ? 0 : certs.length) != 1 )
                        throw new Exception("Error: No certrificate given");
                    selectedCert = certs[0];
                }
            }

            // Each refresh starts a new thread, and the field keeps the latest one for close().
            threadedTask = new OcspCheckThread();
            threadedTask.start();
        } catch (Exception ex) {
            // No thread is started on this path; the close button becomes the default.
            Log.exception(ex);
            String errMsg = getString(90000018)  + ex.getMessage();
            controller.getDialogFactory().createMessage(getOwnerWindow(), errMsg).setVisible(true);
            setDefaultButton(closeButton);
        }
    }

    private final void updateAccessibleName(){
        // The texts of the visible labels are joined without a separator and become the close
        // button's accessible name.
        StringBuffer name = new StringBuffer();
        if (summaryLabel.isVisible())
            name.append(summaryLabel.getText());
        if (statusLabel.isVisible())
            name.append(statusLabel.getText());
        closeButton.getAccessibleContext().setAccessibleName(name.toString());
    }

    private final DocumentModel getSignature(){
        return (DocumentModel) getModel();
    }

    /**
     * Saves the first OCSP response.
     */
    private final void saveSignature() {
        String sigFilter = null;
        AppController controller = getHost().getController();

        try {
            String dlgTitleTmpl = controller.getSettings().getOcspResponseFile();
            // Writes firstOcspResponse as it stands; it may be null if no check gave a response.
            // The file name comes from getOcspResponseFile().
            controller.saveAs(firstOcspResponse, sigFilter, dlgTitleTmpl);
        } catch (Exception ex) {
            String errMsg = getString(90000006)  + ex.getMessage();
            this.controller.getDialogFactory().createMessage(getOwnerWindow(), errMsg).setVisible(true);
            setDefaultButton(closeButton);
        }
    }

    /**
     * Toggle details view.
     */
    private final void toggleDetails() {
        resultPaneScroll.setVisible(!resultPaneScroll.isVisible());
        // The save button is visible exactly while the details are visible.
        bSaveSignature.setVisible(resultPaneScroll.isVisible());

    }

    @Override
    public void close() {
        // close() ends the check thread. The thread itself closes the panel through disposeSuper,
        // which skips this step.
        threadedTask.stop();
        super.close();
    }

    private final void disposeSuper(){
        // Dispose without stopping the running check thread
        super.close();
    }
}
