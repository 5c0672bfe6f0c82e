/*
 * Checks signature verification from start to finish. Each case writes settings into the temp dir
 * with a trusted or untrusted root, builds an AppController from AppSettings.load(), wraps
 * SignatureRecord values in a SignedDocumentModel and reads the VerificationResult. Detached CMS,
 * embedded CMS and signed PDF data all come from TestSignatures, and PdfSignatureContainer is also
 * checked directly for revisions added after signing. The last test goes through Main.createModel
 * with real files, so it also covers how a signature file finds its document.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentModelTest {
    private static final byte[] TEXT = "Contract text".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    /**
     * Settings are rewritten on every call, so one test can switch the root between trusted and
     * untrusted; the model holds just the given records and is verified with verify(true, false).
     */
    private VerificationResult verify(boolean trusted, SignatureRecord... records) throws Exception {
        TestSignatures.settings(dir, trusted);
        AppController controller = new AppController(AppSettings.load());
        return new SignedDocumentModel(controller.getChainValidator(), List.of(records), false).verify(true, false);
    }

    @Test
    void verifiesValueChainAndSigningTime() throws Exception {
        byte[] signature = TestSignatures.cms(TEXT, new Date(), false);
        VerificationResult valid = verify(true, new SignatureRecord("a.p7s", signature, "a", TEXT));
        assertEquals(1, valid.getStatus());
        assertEquals(TrustLevels.TRUSTED, valid.getTrustLevel());
        assertEquals(0, valid.getValidity().getState());

        byte[] changed = "Contract text!".getBytes(StandardCharsets.UTF_8);
        // One added character in the document text turns status 1 into 2, with the same signature
        // bytes.
        assertEquals(2, verify(true, new SignatureRecord("a.p7s", signature, "a", changed)).getStatus());

        VerificationResult untrusted = verify(false, new SignatureRecord("a.p7s", signature, "a", TEXT));
        assertEquals(-2, untrusted.getStatus());
        assertEquals(TrustLevels.NO_ROOT, untrusted.getTrustLevel());

        // signed at a time the certificate was not valid
        byte[] early = TestSignatures.cms(TEXT, new Date(0), false);
        // new Date(0) puts the signing time at the epoch, so status 3 comes with validity state 2
        // instead of 0.
        VerificationResult expired = verify(true, new SignatureRecord("a.p7s", early, "a", TEXT));
        assertEquals(3, expired.getStatus());
        assertEquals(2, expired.getValidity().getState());

        byte[] embedded = TestSignatures.cms(TEXT, new Date(), true);
        // An embedded signature needs no document name or bytes, so both are passed as null.
        assertEquals(1, verify(true, new SignatureRecord("e.p7m", embedded, null, null)).getStatus());
    }

    @Test
    void pdfRevisionsAfterTheSignatureAreFound() throws Exception {
        PdfSignatureContainer signed = new PdfSignatureContainer(TestSignatures.pdf(false));
        assertEquals("Approval", signed.getSignatureName(0));
        assertEquals(1, signed.getRevisionCount());
        // The signature field's revision is the only one here, so nothing counts as modified after
        // it.
        assertFalse(signed.isModifiedAfter(signed.getSignatureField(0).getRevision()));
        assertTrue(signed.verifySignature(0));

        byte[] pdf = TestSignatures.pdf(true);
        PdfSignatureContainer changed = new PdfSignatureContainer(pdf);
        assertEquals(2, changed.getRevisionCount());
        assertEquals(0, changed.getSignatureField(0).getRevision());
        assertTrue(changed.isModifiedAfter(0));
        // Verification still gives status 1 for this PDF, although isModifiedAfter(0) is true.
        assertEquals(1, verify(true, new SignatureRecord(null, null, "c.pdf", pdf)).getStatus());
    }

    @Test
    void reportsHoldEveryVerifiedSigner() throws Exception {
        TestSignatures.settings(dir, true);
        AppController controller = new AppController(AppSettings.load());
        Path signature = Files.write(dir.resolve("doc.txt.p7s"), TestSignatures.cms(TEXT, new Date(), false));
        Files.write(dir.resolve("doc.txt"), TEXT);
        // The same signature path is passed twice and yields two records; the second record's
        // document is found as doc.txt beside it.
        DocumentModel model = Main.createModel(controller, new String[] {signature.toString(), signature.toString()});
        SignatureRecord[] records = model.getSignatureRecords();
        assertEquals(2, records.length);
        assertTrue(records[1].getVerificationReport(0).contains("The signature is valid."));
        assertEquals("doc.txt", records[1].getDocumentFileName());
    }
}
