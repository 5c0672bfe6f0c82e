/*
 * Builds display rows for a certificate: subject, issuer, hex serial number and validity period,
 * with any extra rows after them.
 */
package welroren.secsignersigg;

import welroren.secsignerext.X509Certificate;

/**
 * Rows of text that describe a certificate.
 */
public class CertificateText {
    /**
     * @param more rows added after the certificate's, or <code>null</code>
     */
    public static String[] describe(X509Certificate certificate, String[] more) {
        String[] rows = {
            "Subject: " + certificate.getSubject().getName(),
            "Issuer: " + certificate.getIssuer().getName(),
            "Serial number: 0x" + certificate.getSerialNumber().toString(16),
            "Valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter()};
        // Without extra rows the four rows are returned as they are; two extra rows give a new
        // array of six.
        if (more == null) return rows;
        String[] all = new String[rows.length + more.length];
        System.arraycopy(rows, 0, all, 0, rows.length);
        System.arraycopy(more, 0, all, rows.length, more.length);
        return all;
    }
}
