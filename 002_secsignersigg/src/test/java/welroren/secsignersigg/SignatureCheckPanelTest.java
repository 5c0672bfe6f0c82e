/*
 * Drives the online certificate check through the dialogs. Before all tests, two openssl ocsp
 * responders are started from the files in src/test/resources/ocsp, a CA data directory and
 * settings file are written to a class-wide temp dir, and one AppController is built over them.
 * Tests open dialogs the way Main does, press buttons by their text, and poll the visible labels
 * until the finished message appears before looking for the expected answer. Windows are disposed
 * after each test, and the responders are stopped after all of them.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageCatalog;

/**
 * The online check against Debian's openssl as OCSP responder for the test CA (port 28561) and its
 * sub CA (port 28562), as the test certificates name them.
 */
class SignatureCheckPanelTest {
    private static final Path OCSP = Path.of("src/test/resources/ocsp").toAbsolutePath();
    private static final List<Process> RESPONDERS = new ArrayList<Process>();
    private static final String FINISHED = MessageCatalog.getMessage(92001009);

    @TempDir
    static Path dir;
    private static AppController controller;

    @BeforeAll
    static void responders() throws Exception {
        // One responder per CA runs on the port its certificates name, in the ocsp resource
        // directory, with its index, signing certificate and key. -ignore_err keeps it serving
        // after a request it cannot handle, and its output goes to a log in the temp dir.
        for (String[] ca : new String[][] {{"root", "28561"}, {"sub", "28562"}}) {
            RESPONDERS.add(new ProcessBuilder("openssl", "ocsp", "-index", ca[0] + "-index.txt", "-port", ca[1], "-rsigner",
                    ca[0] + ".pem", "-rkey", ca[0] + ".key", "-CA", ca[0] + ".pem", "-ignore_err").directory(OCSP.toFile())
                    .redirectErrorStream(true).redirectOutput(dir.resolve(ca[0] + ".log").toFile()).start());
        }
        Path cadata = Files.createDirectories(dir.resolve("cadata"));
        Files.write(cadata.resolve("root.der"), der("root"));
        Files.write(cadata.resolve("sub.der"), der("sub"));
        // root.der is marked anchor and sub.der is given an empty value.
        Files.writeString(cadata.resolve("cadata.properties"), "root.der=anchor\nsub.der=\n");
        // Backslashes become slashes because java.util.Properties reads a backslash as an escape.
        Files.writeString(dir.resolve("settings.properties"), "caData=" + cadata.toString().replace('\\', '/') + "\n");
        System.setProperty("settings", dir.resolve("settings.properties").toString());
        controller = new AppController(AppSettings.load());
        // start() returns once a process is launched, not once it listens, so this pause lets both
        // responders open their ports before the first request.
        Thread.sleep(1000);
    }

    @AfterAll
    static void stop() {
        for (Process responder : RESPONDERS) responder.destroy();
    }

    @AfterEach
    void close() throws Exception {
        // Disposing on the event thread after each test keeps the next test's window and label
        // searches from seeing old dialogs.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    private static byte[] der(String name) throws Exception {
        return TestSignatures.certificate(OCSP.resolve(name + ".pem")).getEncoded();
    }

    /** a detached signature of the signers, with the root certificate */
    private static Path signature(String... signers) throws Exception {
        byte[] text = "Checked online".getBytes(StandardCharsets.UTF_8);
        // Each signer gets two slots, its key path and certificate, and two more slots follow at
        // the end, of which only the last is filled, with the root certificate. For good and
        // revoked the array is key, cert, key, cert, null, root.
        Object[] keys = new Object[signers.length * 2 + 2];
        for (int i = 0; i < signers.length; i++) {
            keys[2 * i] = OCSP.resolve(signers[i] + ".key");
            keys[2 * i + 1] = TestSignatures.certificate(OCSP.resolve(signers[i] + ".pem"));
        }
        keys[keys.length - 1] = TestSignatures.certificate(OCSP.resolve("root.pem"));
        Files.write(dir.resolve("doc.txt"), text);
        // doc.txt and its .p7s are rewritten on each call, so every test signs over the same
        // names.
        return Files.write(dir.resolve("doc.txt.p7s"), TestSignatures.cms(text, new Date(), false, keys));
    }

    /** presses the visible button with the text */
    private static void press(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Window[] windows = Window.getWindows();
            // the newest window first
            for (int i = windows.length - 1; i >= 0; i--) if (windows[i].isVisible() && press(windows[i], text)) return;
            // Thrown inside invokeAndWait, this reaches the test wrapped in an
            // InvocationTargetException and fails it.
            throw new AssertionError("No button " + text);
        });
    }

    private static boolean press(Container container, String text) {
        for (Component c : container.getComponents()) {
            // Only showing buttons with exactly this text count, and the first one found depth
            // first is clicked. doClick runs on the event thread here because the caller is inside
            // invokeAndWait.
            if (c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
                return true;
            }
            if (c instanceof Container && press((Container) c, text)) return true;
        }
        return false;
    }

    /** the texts once the online check has finished */
    private static String checked() throws Exception {
        // Up to 100 polls of 100 ms, about ten seconds, for the finished message; the labels of
        // all visible windows are returned with it.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            String shown = SignatureDetailsPanelTest.texts();
            if (shown.contains(FINISHED)) return shown;
        }
        throw new AssertionError("The online check did not finish: " + SignatureDetailsPanelTest.texts());
    }

    private static String checkCertificate(String name) throws Exception {
        Path certificate = Files.write(dir.resolve(name + ".der"), der(name));
        // The verifyCertificate argument opens the dialog on a single certificate file instead of
        // a signature. The button for message 91000054 then starts the check that checked() waits
        // for.
        SignatureDetailsPanelTest.open(controller, "verifyCertificate", certificate.toString());
        press(MessageCatalog.getMessage(91000054));
        return checked();
    }

    @Test
    void checksTheChosenCertificateOfASignature() throws Exception {
        SignatureDetailsPanelTest.open(controller, signature("good").toString());
        press(MessageCatalog.getMessage(91000054));
        // The half-second wait lets the next dialog come up before its OK is pressed. checked()
        // then expects message 92001005, the same message the deep case expects for a good signer.
        Thread.sleep(500);
        press("OK");
        assertTrue(checked().contains(MessageCatalog.getMessage(92001005)));
    }

    @Test
    void statusOfEachAnswer() throws Exception {
        assertTrue(checkCertificate("revoked").contains(MessageCatalog.getMessage(92001006)));
        // Each answer is checked in fresh windows. texts() reads every visible window, so a dialog
        // left open would let an earlier finished or status message satisfy the next check.
        close();
        assertTrue(checkCertificate("unknown").contains(MessageCatalog.getMessage(10210009)));
        close();
        assertTrue(checkCertificate("nourl").contains(MessageCatalog.getMessage(10200016)));
        close();
        // the sub CA below names no responder: it is skipped, the signer below it is good
        assertTrue(checkCertificate("deep").contains(MessageCatalog.getMessage(92001005)));
    }

    @Test
    void automaticModeChecksEverySignerAndKeepsRevocations() throws Exception {
        DocumentModel model = Main.createModel(controller, new String[] {signature("good", "revoked").toString()});
        // In automatic mode the DlgOCSP dialog checks the signers by itself. The loop waits up to
        // about ten seconds for the model to leave automatic mode, and the test requires that it
        // has.
        model.setAutomatic(true);
        SwingUtilities.invokeAndWait(() -> new DialogHost(null, controller, model).open("DlgOCSP"));
        for (int i = 0; i < 100 && model.isAutomatic(); i++) Thread.sleep(100);
        assertFalse(model.isAutomatic());
        SignatureContainer container = model.getSignatureContainer();
        // Signer order in the container is not assumed: the revoked one is found by its display
        // name, and the other must have no revocation date.
        int revoked = container.getSignerCertificate(0).getDisplayName().equals("Revoked Signer") ? 0 : 1;
        assertNull(container.getSignerCertificate(1 - revoked).getRevocationDate());
        model.selectSigner(revoked);
        VerificationResult result = model.verify(true, false);
        // With the revocation kept, verifying the revoked signer gives validity state 1 and status
        // 3.
        assertEquals(1, result.getValidity().getState());
        assertEquals(3, result.getStatus());
    }
}
