/*
 * Checks one certificate's revocation status over OCSP. check() builds a request (CertID from the
 * issuer plus serial, an optional nonce) and posts it with post() through the configured proxy and
 * timeouts. It then accepts the signer through responder(), matches the nonce and the answer for
 * this CertID, and writes the status and a message into the OcspResult. It throws
 * OperationException unless the status is good. The four fields are fixed at construction and
 * shared by every check.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.X509Certificate;

/**
 * The OCSP client: asks the responder that a certificate names (authority information access)
 * about the certificate's status, and checks the signed answer and its responder.
 */
public class OcspClient {
    /**
     * When set, this URL is asked for every certificate and the certificate's own AIA entry is
     * ignored.
     */
    private final String responder;
    private final Proxy proxy;
    /**
     * Connect and read timeouts in milliseconds, handed to each HttpURLConnection; 0 waits without
     * limit.
     */
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * @param responder the responder to ask instead of the certificates' own, or <code>null</code>
     * @param proxyHost an HTTP proxy, or <code>null</code>
     */
    public OcspClient(String responder, String proxyHost, int proxyPort, int connectTimeout, int readTimeout) {
        this.responder = responder;
        // With no host the port is not used and connections go direct.
        this.proxy = proxyHost == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Returns the first AIA entry whose method is OCSP and whose location is a URI. It returns
     * null for no certificate, no AIA extension, or only other entries such as caIssuers.
     */
    private static String ocspUrl(X509CertificateHolder certificate) {
        Extension extension = certificate == null ? null : certificate.getExtension(Extension.authorityInfoAccess);
        if (extension == null) return null;
        for (AccessDescription access : AuthorityInformationAccess.getInstance(extension.getParsedValue()).getAccessDescriptions()) {
            if (access.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                    && access.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                return access.getAccessLocation().getName().toString();
            }
        }
        return null;
    }

    /**
     * Asks the responder about the certificate and fills the result. The responder must be the
     * issuer, a responder the issuer delegated to (OCSP signing key usage), or one whose own chain
     * the validator finds valid. Its own revocation is not asked, as <code>noCheck</code> allows.
     *
     * @throws OperationException with code 316 if the certificate names no responder, 313 if the responder cannot be
     *            reached or answers with an error, 0 if the status is not good at the result's date.
     */
    public void check(CertificateBase certificate, X509Certificate issuer, boolean noCheck, OcspResult result, String userAgent,
            boolean allowNonces, CertificateChainValidator validator) throws OperationException {
        // Name used in messages: the subject name, or for other certificate types the serial in
        // hex, e.g. serial 255 gives "SN=ff".
        String name = certificate instanceof X509Certificate ? ((X509Certificate) certificate).getSubject().getName()
                : "SN=" + certificate.getSerialNumber().toString(16);
        try {
            X509CertificateHolder issuerHolder = new X509CertificateHolder(issuer.getEncoded());
            // The configured responder wins, then the certificate's AIA URL; a non-X509Certificate
            // without a configured responder gets null and code 316.
            String url = responder != null ? responder : certificate instanceof X509Certificate
                    ? ocspUrl(new X509CertificateHolder(((X509Certificate) certificate).getEncoded())) : null;
            if (url == null) throw new OperationException(316, "The certificate " + name + " names no OCSP responder.");

            // The CertID hashes the issuer's name and key with SHA-1 and adds the serial; the same
            // object is matched against the answers below.
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    issuerHolder, certificate.getSerialNumber());
            OCSPReqBuilder request = new OCSPReqBuilder().addRequest(id);
            // The nonce is filled and sent only when nonces are allowed; it is compared only in
            // that case too.
            byte[] nonce = new byte[16];
            if (allowNonces) {
                new SecureRandom().nextBytes(nonce);
                request.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                        new DEROctetString(nonce))));
            }
            byte[] answer = post(url, request.build().getEncoded(), userAgent);
            // The raw answer is stored before its status is checked, so the result keeps it even
            // when an error follows.
            result.setResponse(answer);
            OCSPResp response = new OCSPResp(answer);
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new OperationException(313, "The OCSP responder " + url + " answered with error " + response.getStatus() + ".");
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            X509CertificateHolder signer = responder(basic, issuerHolder, validator);
            if (signer == null) throw new OperationException(313, "The OCSP response of " + url + " is not signed by an accepted responder.");
            Extension echoed = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // The echoed extension value holds the DER encoding of the OCTET STRING, so it is
            // compared with the encoded nonce (tag, length and 16 bytes) rather than the bare
            // bytes. An answer without a nonce is accepted.
            if (allowNonces && echoed != null && !Arrays.equals(echoed.getExtnValue().getOctets(), new DEROctetString(nonce).getEncoded())) {
                throw new OperationException(313, "The OCSP response of " + url + " does not answer this request.");
            }
            SingleResp single = null;
            // When several answers match the CertID, the last one wins.
            for (SingleResp candidate : basic.getResponses()) {
                if (candidate.getCertID().equals(id)) single = candidate;
            }
            if (single == null) throw new OperationException(313, "The OCSP response of " + url + " holds no status of " + name + ".");

            Object status = single.getCertStatus();
            String text = "good";
            // Status codes here: 0 good, 1 revoked, 2 unknown.
            result.setStatus(0);
            if (status instanceof RevokedStatus) {
                Date revoked = ((RevokedStatus) status).getRevocationTime();
                text = "revoked on " + revoked;
                // A revocation counts only when there is no date to check or the revocation is not
                // after it. If the checked date comes before the revocation, the status stays 0
                // and the message says so.
                if (result.getDate() == null || !revoked.after(result.getDate())) result.setStatus(1);
                else text += ", after the date checked";
            } else if (status instanceof UnknownStatus) {
                text = "unknown to the responder";
                result.setStatus(2);
            }
            String message = "Certificate " + name + ": " + text + " (responder " + signer.getSubject() + ", "
                    + basic.getProducedAt() + ")";
            result.getMessages().add(message);
            // Any status other than 0 throws after the message has been added, so the result keeps
            // both status and message.
            if (result.getStatus() != 0) throw new OperationException("The certificate " + name + " is not good at " + result.getDate() + ".");
        } catch (IOException e) {
            throw new OperationException(313, "The OCSP responder cannot be asked: " + e);
        } catch (OCSPException | OperatorCreationException | CertificateException e) {
            throw new OperationException(313, "The OCSP answer cannot be read: " + e.getMessage());
        }
    }

    /**
     * @return the certificate that signed the response, if it is an accepted responder.
     */
    private static X509CertificateHolder responder(BasicOCSPResp basic, X509CertificateHolder issuer,
            CertificateChainValidator validator) throws OCSPException, OperatorCreationException, IOException, CertificateException {
        // The response's own certificates are tried first and the issuer last. The first candidate
        // whose key verifies the response signature and that passes one of three tests wins: it is
        // the issuer; it has the OCSP-signing key usage and is signed by the issuer; or the
        // validator returns 1 for its chain.
        List<X509CertificateHolder> candidates = new ArrayList<X509CertificateHolder>(Arrays.asList(basic.getCerts()));
        candidates.add(issuer);
        for (X509CertificateHolder candidate : candidates) {
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(candidate))) continue;
            if (candidate.equals(issuer)) return candidate;
            try {
                ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(candidate.getExtensions());
                if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                        && candidate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))) {
                    return candidate;
                }
                // The responder's chain is validated at the current time, not at the result's
                // date.
                if (validator.validateChain(new X509Certificate(candidate.getEncoded()), new Date(), new Vector<String>(),
                        new Vector<String>(), true, true, false, false) == 1) {
                    return candidate;
                }
            } catch (java.text.ParseException | org.bouncycastle.cert.CertException e) {
                Log.warn("Cannot check the OCSP responder " + candidate.getSubject() + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * POSTs the DER request with OCSP content types and returns the body. Any HTTP status other
     * than 200 gives code 313.
     */
    private byte[] post(String url, byte[] request, String userAgent) throws IOException, OperationException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // Closing the output stream sends the request before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        if (connection.getResponseCode() != 200) throw new OperationException(313, "The OCSP responder " + url + " answered HTTP " + connection.getResponseCode() + ".");
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
