package welroren.secsignersigg;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.awt.FontMetrics;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.X509Certificate;

/**
 * What a verification run works on: signed files (one record each, with a current document and
 * signer), or without documents a raw CMS signature, a plain signature or certificates given from
 * outside. {@link #verify} checks the signature value over the content and the signer
 * certificate's chain at the signing time.
 */
public class DocumentModel {
    protected final CertificateChainValidator validator;
    protected final List<SignatureRecord> records = new ArrayList<SignatureRecord>();
    private final boolean hasDocuments;
    private byte[] rawSignature;
    private byte[] plainSignature;
    private X509Certificate[] externalCertificates;
    private int currentIndex;
    private int signerIndex;
    private boolean signerSelected;
    private boolean aborted;
    private boolean automatic;
    private CertificateBase chosenCertificate;
    private String cardProvider;
    private byte[] pin;
    private DTrustCardV30 card;
    private int signaturesLeft = -1;
    private boolean reloading;
    protected boolean reloaded;

    /**
     * A model of signed files.
     */
    public DocumentModel(CertificateChainValidator validator, List<SignatureRecord> documents) {
        this.validator = validator;
        records.addAll(documents);
        hasDocuments = true;
    }

    /**
     * A model without documents: a raw CMS signature, a plain signature, or certificates.
     */
    public DocumentModel(CertificateChainValidator validator, String signatureUrl, byte[] rawSignature,
            byte[] plainSignature, X509Certificate[] certificates) {
        this.validator = validator;
        records.add(new SignatureRecord(signatureUrl, null, null, null));
        hasDocuments = false;
        this.rawSignature = rawSignature;
        this.plainSignature = plainSignature;
        this.externalCertificates = certificates;
    }

    public int getDocumentCount() {
        return hasDocuments ? records.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getSignerIndex() {
        return signerIndex;
    }

    public void selectDocument(int index) {
        currentIndex = index;
    }

    public void selectSigner(int index) {
        signerIndex = index;
        signerSelected = true;
    }

    /**
     * @return <code>true</code> if documents or signers are paged through: there are several
     *         documents, or a signer was chosen.
     */
    public boolean isPaged() {
        return getDocumentCount() > 1 || signerSelected;
    }

    protected SignatureRecord currentRecord() {
        return records.get(hasDocuments ? currentIndex : 0);
    }

    public byte[] getRawSignature() {
        return rawSignature;
    }

    public byte[] getPlainSignature() {
        return plainSignature;
    }

    public X509Certificate[] getExternalCertificates() {
        return externalCertificates;
    }

    public String getSignatureUrl() {
        return currentRecord().getSignatureUrl();
    }

    public String getDocumentUrl() {
        return currentRecord().getDocumentUrl();
    }

    /**
     * @return the container of the current document, <code>null</code> without documents.
     */
    public SignatureContainer getSignatureContainer() throws ParseException {
        return hasDocuments ? currentRecord().getContainer() : null;
    }

    /**
     * @return the records, each signer verified for its report.
     */
    public SignatureRecord[] getSignatureRecords() {
        for (SignatureRecord record : records) {
            for (int signer = 0; signer < record.getNumberOfSigners(); signer++) {
                try {
                    verify(record, signer, true, false);
                } catch (ParseException | IOException e) {
                    Log.warn("Cannot verify signer " + signer + " of " + record.getSignatureFileName() + ": " + e.getMessage());
                }
            }
        }
        return records.toArray(new SignatureRecord[0]);
    }

    /**
     * @return the text, shortened at its start to fit the label's width.
     */
    public String fitToLabel(String text, JLabel label) {
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        int width = label.getWidth();
        String end = text;
        while (width > 0 && end.length() > 1 && metrics.stringWidth(end == text ? end : "..." + end) > width) {
            end = end.substring(1);
        }
        return end == text ? text : "..." + end;
    }

    /**
     * The verification of the current entry cannot go on: nothing can be signed any more.
     */
    public void abortVerification() {
        Log.warn("Verification aborted");
        aborted = true;
    }

    /**
     * @return <code>false</code>: this model never waits for its verifier.
     */
    public boolean isVerifierInitPending() {
        return false;
    }

    public boolean isSignable() {
        return !aborted && hasDocuments;
    }

    /**
     * @return <code>true</code> the first time it is asked after a new signature was loaded.
     */
    public boolean isReloading() {
        boolean answer = reloading;
        reloading = false;
        return answer;
    }

    /**
     * @param providerClass the provider of the card reader, <code>null</code> for the system's readers
     */
    public void setCardProvider(String providerClass) {
        cardProvider = providerClass;
    }

    public void setPin(byte[] pin) {
        this.pin = pin;
    }

    /**
     * @return the signatures the card allows after the last one, -1 if it does not count them.
     */
    public int getSignaturesLeft() {
        return signaturesLeft;
    }

    /**
     * Signs the current document with the card: the PIN typed (none typed: the card must still hold
     * its security status, as a Batch card does for 100 signatures), a CMS signature over the
     * document with the card's certificate, written beside the document as
     * <code>&lt;document&gt;.p7s</code>; the document is then loaded again with it.
     *
     * @throws IllegalStateException with the card's message if it refuses
     */
    public void sign() {
        SignatureRecord record = currentRecord();
        try {
            if (card == null) card = DTrustCardV30.create(new CardConnection(cardProvider));
            if (pin.length > 0 || card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN) != 0x9000) card.verifyPin(pin);
            X509CertificateHolder certificate = new X509CertificateHolder(card.readCertificate());
            ContentSigner signer = new ContentSigner() {
                private final ByteArrayOutputStream data = new ByteArrayOutputStream();

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
                }

                public OutputStream getOutputStream() {
                    return data;
                }

                public byte[] getSignature() {
                    try {
                        return card.sign(Pkcs1.sha256DigestInfo(data.toByteArray()));
                    } catch (CardStatusException | OperationException | GeneralSecurityException e) {
                        throw new RuntimeOperatorException(e.getMessage(), e);
                    }
                }
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(signer, certificate));
            generator.addCertificate(certificate);
            byte[] signature = generator.generate(new CMSProcessableByteArray(record.getDocument()), false).getEncoded("DER");
            String file = record.getDocumentUrl() + ".p7s";
            FileOutput.write(file, signature);
            records.set(currentIndex, new SignatureRecord(file, signature, record.getDocumentUrl(), record.getDocument()));
            signaturesLeft = card instanceof SignatureCountingCard ? ((SignatureCountingCard) card).getSignaturesLeft() : -1;
            Log.info("Signed " + record.getDocumentUrl() + " into " + file + (signaturesLeft >= 0 ? "; signatures left: " + signaturesLeft : ""));
            reloading = true;
            reloaded = true;
            aborted = false;
        } catch (CardStatusException | OperationException | IOException | CMSException | OperatorCreationException | RuntimeOperatorException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (pin != null) Arrays.fill(pin, (byte) 0);
        }
    }

    /**
     * @return the encoding if the certificate was given from outside, else <code>null</code>.
     */
    public byte[] lookupCertificate(byte[] encoded) {
        if (externalCertificates != null) {
            for (X509Certificate certificate : externalCertificates) {
                if (Arrays.equals(certificate.getEncoded(), encoded)) return encoded;
            }
        }
        return null;
    }

    /**
     * Verifies the current signer: its signature value over the content and its certificate chain
     * at the signing time (a time stamp's time, else the time the signer states, else now).
     *
     * @param keep  keep the result for the reports
     * @param force verify again even if a result is kept
     */
    public VerificationResult verify(boolean keep, boolean force) throws ParseException, IOException {
        return verify(currentRecord(), hasDocuments ? signerIndex : 0, keep, force);
    }

    private VerificationResult verify(SignatureRecord record, int signer, boolean keep, boolean force)
            throws ParseException, IOException {
        if (!force && record.getResult(signer) != null) return record.getResult(signer);
        VerificationResult result;
        if (hasDocuments) {
            SignatureContainer container = record.getContainer();
            X509Certificate certificate = container.getSignerCertificate(signer);
            for (Enumeration<X509Certificate> e = container.getIssuerCertificates(certificate, signer); e.hasMoreElements();) {
                validator.addCertificates(new X509Certificate[] {e.nextElement()});
            }
            SignatureBlock[] stamps = container.getSignatureBlocks(signer);
            Date time = stamps != null ? new SignatureParser(stamps[0]).getSigningTime() : container.getSigningTime(signer);
            boolean valueValid = container.verifySignature(signer);
            result = check(certificate, time != null ? time : new Date(), valueValid ? 1 : 2, valueValid
                    ? "The signature value verifies over the document." : "The signature value does not verify over the document.");
        } else if (plainSignature != null) {
            result = new VerificationResult(5, null, null, List.of("A plain signature holds no signer and no document."),
                    List.of(), null, null);
        } else if (rawSignature != null) {
            SignatureParser parser = new SignatureParser(new ByteArrayInputStream(rawSignature));
            Date time = parser.getSigningTime();
            result = check(parser.getSignerCertificate(), time != null ? time : new Date(), 7, "The signed document is not given.");
        } else {
            result = check(externalCertificates[0], new Date(), 11, null);
        }
        if (keep) record.setResult(signer, result);
        return result;
    }

    /**
     * Validates the certificate's chain at the time.
     *
     * @param status the status if the chain is valid: 1, 7 or 11; 2 for a wrong signature value
     */
    private VerificationResult check(X509Certificate certificate, Date time, int status, String first) {
        Vector<String> messages = new Vector<String>();
        Vector<String> infos = new Vector<String>();
        if (first != null) messages.add(first);
        int chain = validator.validateChain(certificate, time, messages, infos, false, false, false, false);
        int state = time.before(certificate.getNotBefore()) || time.after(certificate.getNotAfter()) ? 2 : 0;
        Date revoked = certificate.getRevocationDate();
        if (revoked != null && !time.before(revoked)) state = 1;
        boolean certificateMode = status == 11;
        if (status != 2 && (chain != 1 || state != 0)) {
            status = certificateMode ? 12 : state != 0 ? 3 : -2;
        }
        return new VerificationResult(status, new CertificateValidity(state, certificate.getNotAfter(), revoked),
                TrustLevels.of(chain), messages, infos, certificate, time);
    }

    /**
     * @return whether the online check goes over every signer of every document by itself.
     */
    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * @return the certificate chosen for the online check, <code>null</code> if none was chosen.
     */
    public CertificateBase getChosenCertificate() {
        return chosenCertificate;
    }

    public void setChosenCertificate(CertificateBase certificate) {
        chosenCertificate = certificate;
    }

    /**
     * @return the data a supplied time stamp covers: a raw signature comes without its document.
     */
    public byte[] getTimestampedData() {
        return null;
    }

    /**
     * @return the time to check certificates at when no signature gives one: now.
     */
    public Date getCheckDate() {
        return new Date();
    }

    /**
     * Keeps an OCSP response as revocation data: a revocation it reports for the certificate marks
     * it, and the kept results are dropped so that they are verified again with it.
     */
    public void addOcspResponse(CertificateBase certificate, byte[] response) {
        try {
            BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response).getResponseObject();
            for (SingleResp single : basic.getResponses()) {
                if (single.getCertID().getSerialNumber().equals(certificate.getSerialNumber())
                        && single.getCertStatus() instanceof RevokedStatus) {
                    RevokedStatus revoked = (RevokedStatus) single.getCertStatus();
                    certificate.setRevocation(revoked.getRevocationTime(), revoked.hasRevocationReason() ? revoked.getRevocationReason() : null);
                }
            }
        } catch (OCSPException | IOException e) {
            Log.warn("Cannot read the OCSP response: " + e.getMessage());
        }
        for (SignatureRecord record : records) record.clearResults();
    }

    /**
     * Verifies the current entry again, as after an online check.
     */
    public void verifyAgain(boolean keep, boolean force) {
        try {
            verify(keep, force);
        } catch (ParseException | IOException e) {
            Log.warn("Cannot verify the signature again: " + e.getMessage());
        }
    }

    /**
     * Opens the data in the program the desktop assigns to the extension.
     */
    public void openExternally(String extension, byte[] data) throws IOException {
        File file = File.createTempFile("report", extension);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        Desktop.getDesktop().open(file);
    }

    /**
     * Ends the verification run: the program's windows are closed.
     */
    public void completeVerification() {
        SwingUtilities.invokeLater(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    /**
     * Releases the parsed documents.
     */
    public void closeDocuments() {
        for (SignatureRecord record : records) record.clear();
    }
}
