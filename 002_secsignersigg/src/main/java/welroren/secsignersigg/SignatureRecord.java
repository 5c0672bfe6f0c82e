/*
 * Holds one signed file of a verification run and builds its signature container on first request,
 * choosing the container kind from which of the signature and document bytes are present.
 * Verification results are stored per signer index through setResult, and getVerificationReport
 * turns a stored result into an escaped HTML page.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

import welroren.secsignerext.MessageCatalog;

/**
 * One signed file of a verification run: the signature and the document (a detached signature
 * with its document, a CMS with its content inside, or a signed PDF as document alone), its
 * container, and the verification results of its signers with their HTML reports.
 */
public class SignatureRecord {
    private final String signatureUrl;
    private final byte[] signature;
    private final String documentUrl;
    private final byte[] document;
    /**
     * Built on demand by getContainer and kept until clear; stays null when there is nothing to
     * parse.
     */
    private SignatureContainer container;
    private String signatureName;
    private final HashMap<Integer, VerificationResult> results = new HashMap<Integer, VerificationResult>();

    public SignatureRecord(String signatureUrl, byte[] signature, String documentUrl, byte[] document) {
        this.signatureUrl = signatureUrl;
        this.signature = signature;
        this.documentUrl = documentUrl;
        this.document = document;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public String getSignatureFileName() {
        return UrlNames.toDisplayName(signatureUrl);
    }

    public String getDocumentFileName() {
        return UrlNames.toDisplayName(documentUrl);
    }

    void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    byte[] getDocument() {
        return document;
    }

    /**
     * @return the container, <code>null</code> for a record without signature.
     */
    SignatureContainer getContainer() throws ParseException {
        // Only the first five bytes are compared, read as ISO-8859-1 so each byte maps to one
        // char; Math.min keeps a shorter or empty document from throwing, and it simply does not
        // match.
        boolean pdf = document != null && new String(document, 0, Math.min(5, document.length), StandardCharsets.ISO_8859_1).equals("%PDF-");
        if (container == null && (signature != null || pdf)) {
            // No signature can only reach here for a PDF; a signature alone carries its content
            // inside; a signature plus a document is a detached signature.
            container = signature == null ? new PdfSignatureContainer(document)
                    : document == null ? new EmbeddedSignatureContainer(signature) : new SignatureContainer(signature, document);
        }
        return container;
    }

    public int getNumberOfSigners() {
        try {
            // A record without container counts as one signer so it still gets a row; a signature
            // that fails to parse counts as zero.
            return getContainer() == null ? 1 : getContainer().getSignerCount();
        } catch (ParseException e) {
            return 0;
        }
    }

    VerificationResult getResult(int signer) {
        return results.get(signer);
    }

    void setResult(int signer, VerificationResult result) {
        results.put(signer, result);
    }

    /**
     * Forces the next getContainer to parse again; the stored results stay until clearResults.
     */
    void clear() {
        container = null;
    }

    void clearResults() {
        results.clear();
    }

    /**
     * The ampersand is replaced first so the entities added for angle brackets are not escaped
     * twice.
     */
    private static String html(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * @return the HTML report of the signer's verification, <code>null</code> if it was not verified.
     */
    public String getVerificationReport(int signer) {
        VerificationResult result = results.get(signer);
        if (result == null) return null;
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Verification report</title></head><body>\n");
        b.append("<h1>Verification report</h1>\n<table>\n");
        // Rows whose value is null are skipped below; the issuer text is catalog entry 10100000
        // plus the trust level, so level 3 gives 10100003.
        String[][] rows = {
            {"Document", getDocumentFileName()},
            {"Signature", signatureName != null ? signatureName : getSignatureFileName()},
            {"Signer", result.getSigner() == null ? null : result.getSigner().getSubject().getName()},
            {"Signing time", result.getSigningTime() == null ? null : result.getSigningTime().toString()},
            {"Result", result.getStatusText()},
            {"Issuer", result.getTrustLevel() == null ? null : MessageCatalog.getMessage(10100000 + result.getTrustLevel())}};
        for (String[] row : rows) {
            if (row[1] != null) b.append("<tr><td>").append(row[0]).append("</td><td>").append(html(row[1])).append("</td></tr>\n");
        }
        b.append("</table>\n<h2>Certificate chain</h2>\n<pre>");
        for (String message : result.getMessages()) b.append(html(message)).append('\n');
        b.append("</pre>\n<pre>");
        for (String info : result.getChainInfos()) b.append(html(info)).append("\n\n");
        return b.append("</pre>\n</body></html>\n").toString();
    }
}
