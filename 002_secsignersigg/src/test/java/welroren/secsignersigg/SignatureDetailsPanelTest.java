/*
 * Opens the verify dialog on signed files as Main does and checks what it shows, mostly by reading
 * the text of visible labels. Its static texts and open helpers are shared with
 * SignatureCheckPanelTest. The cases cover a valid detached signature, the pager over two files, a
 * signature with no signer certificate shown after a valid one, and a PDF changed after signing.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageCatalog;

class SignatureDetailsPanelTest {
    @TempDir
    Path dir;

    /** the texts of the visible labels of all windows */
    static String texts() throws Exception {
        // Only JLabel texts are gathered, one per line, from visible windows and visible labels.
        // Text areas and fields are left out, so tests look those up directly.
        StringBuilder b = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) if (window.isVisible()) collect(window, b);
        });
        return b.toString();
    }

    private static void collect(Container container, StringBuilder b) {
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel && c.isVisible()) b.append(((JLabel) c).getText()).append('\n');
            if (c instanceof Container) collect((Container) c, b);
        }
    }

    /** starts the program's dialog on the files as Main does */
    static void open(AppController controller, String... args) throws Exception {
        DocumentModel model = Main.createModel(controller, args);
        // The empty invokeAndWait that follows returns only after events the dialog queued while
        // opening have run, since the event queue is worked in order.
        SwingUtilities.invokeAndWait(() -> new DialogHost(null, controller, model).open("DlgVerify"));
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    @Test
    void showsTheVerificationOfSignedFiles() throws Exception {
        TestSignatures.settings(dir, true);
        byte[] text = "Contract".getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("doc.txt"), text);
        Path signature = Files.write(dir.resolve("doc.txt.p7s"), TestSignatures.cms(text, new Date(), false));
        Path pdf = Files.write(dir.resolve("changed.pdf"), TestSignatures.pdf(true));
        AppController controller = new AppController(AppSettings.load());

        open(controller, signature.toString());
        String shown = texts();
        assertTrue(shown.contains("The signature is valid.") && shown.contains("Card Holder")
                && shown.contains(MessageCatalog.getMessage(10100001)), shown);
        close();

        open(controller, signature.toString(), pdf.toString());
        // With two files, a pager label containing "of" is shown.
        assertTrue(texts().contains("of"), "pager");
        close();

        // the next document's signature holds no signer certificate: the previous signer is not shown
        Files.write(dir.resolve("other.txt"), text);
        // replaceCertificatesAndCRLs copies the signature with an empty certificate store, so the
        // signer info stays but its certificate is gone.
        Path noCertificate = Files.write(dir.resolve("other.txt.p7s"), CMSSignedData.replaceCertificatesAndCRLs(
                new CMSSignedData(Files.readAllBytes(signature)), new CollectionStore<>(List.of()), null, null).getEncoded());
        open(controller, signature.toString(), noCertificate.toString());
        JTextField page = SignerDetailsPanelTest.find(JTextField.class, null);
        // Typing 2 and posting the action event moves the pager to the second document, as Enter
        // in the field would.
        SwingUtilities.invokeAndWait(() -> { page.setText("2"); page.postActionEvent(); });
        assertEquals(MessageCatalog.getMessage(10250026), SignerDetailsPanelTest.find(JTextArea.class, null).getText());
        shown = texts();
        // The unverified text shows and the first signer's name is gone, so signer details do not
        // carry over between documents.
        assertTrue(shown.contains("The signature has not been verified.") && !shown.contains("Card Holder"), shown);
        close();

        open(controller, pdf.toString());
        // The PDF changed after signing gets its warning line among the labels.
        assertTrue(texts().contains("Warning: the PDF document was changed after it was signed."));
    }
}
