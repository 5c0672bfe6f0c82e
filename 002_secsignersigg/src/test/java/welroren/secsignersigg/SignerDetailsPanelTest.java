/*
 * Drives signing with a simulated card. startSigning prepares the card and settings in the temp
 * dir, builds a model for the sign command on order.txt and opens the signer dialog; the tests
 * then find fields and buttons by class and text, newest window first. One test signs through the
 * dialog, refuses a wrong PIN and then uses the model directly on a card that allows a fixed
 * number of signatures per PIN. The other checks which inputs each card type shows.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageCatalog;

class SignerDetailsPanelTest {
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) window.dispose();
        });
    }

    /** the first showing component of the class (with the text, if given) in the newest windows first */
    static <T extends Component> T find(Class<T> type, String text) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] found = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            Window[] windows = Window.getWindows();
            // The search stops at the first window, newest first, that holds a match.
            for (int i = windows.length - 1; i >= 0 && found[0] == null; i--) {
                if (windows[i].isVisible()) found[0] = find(windows[i], type, text);
            }
        });
        // Thrown on the test thread, not inside invokeAndWait, so the assertion reaches the test
        // as it is.
        if (found[0] == null) throw new AssertionError("No " + type.getSimpleName() + " " + text);
        return type.cast(found[0]);
    }

    private static Component find(Container container, Class<?> type, String text) {
        for (Component c : container.getComponents()) {
            // A non-null text is compared through a cast to AbstractButton, so a text may be given
            // only when the class is a button class.
            if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
            Component inner = c instanceof Container ? find((Container) c, type, text) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static void press(String text) throws Exception {
        AbstractButton button = find(AbstractButton.class, text);
        SwingUtilities.invokeAndWait(button::doClick);
        // Work started by the click gets 300 ms before the next lookup.
        Thread.sleep(300);
    }

    /** starts signing the document as Main does: the token panel */
    private DocumentModel startSigning(String cardType) throws Exception {
        // The simulated card is set up first. The card lines below are appended to the
        // settings.properties that TestSignatures.settings writes, so that file must exist before
        // the append.
        DTrustCardTest.simulate(dir, "D276000144400012345A");
        TestSignatures.settings(dir, true);
        Files.writeString(dir.resolve("settings.properties"), "cardProvider=welroren.simcard.SimulatedCardProvider\ncardType="
                + cardType + "\n", java.nio.file.StandardOpenOption.APPEND);
        AppController controller = new AppController(AppSettings.load());
        Path document = Files.writeString(dir.resolve("order.txt"), "Order");
        DocumentModel model = Main.createModel(controller, new String[] {"sign", document.toString()});
        model.setCardProvider(controller.getSettings().value("cardProvider"));
        // invokeLater leaves the test thread free while the dialog opens; the one-second pause
        // then lets it appear before any field is searched.
        SwingUtilities.invokeLater(() -> new SigningDialog(null, controller, model).open("DlgSigner"));
        Thread.sleep(1000);
        return model;
    }

    private static void sign(String pin) throws Exception {
        JPasswordField field = find(JPasswordField.class, null);
        SwingUtilities.invokeAndWait(() -> field.setText(pin));
        press(MessageCatalog.getMessage(10090009));
    }

    @Test
    void signsWithTheCardAndShowsTheNewSignature() throws Exception {
        DocumentModel model = startSigning("2");
        assertTrue(SignatureDetailsPanelTest.texts().contains("Sign order.txt with the signature card"));
        // The first signature writes order.txt.p7s next to the document.
        sign("123456");
        byte[] signature = Files.readAllBytes(dir.resolve("order.txt.p7s"));
        press("Close"); // the online check that follows a new signature
        assertTrue(SignatureDetailsPanelTest.texts().contains(MessageCatalog.getMessage(10250015)));
        // After signing once with the PIN, 99 signatures remain.
        assertEquals(99, model.getSignaturesLeft());

        // a wrong PIN after a signature is given to the card and refused
        press(MessageCatalog.getMessage(91000028));
        sign("111111");
        // The card's refusal shows in the text area, and the earlier signature file is left
        // unchanged.
        assertTrue(find(javax.swing.JTextArea.class, null).getText().contains("63C2"));
        assertArrayEquals(signature, Files.readAllBytes(dir.resolve("order.txt.p7s")));
        press("OK");
        sign("123456");
        // Signing with the right PIN again still leaves 99.
        assertEquals(99, model.getSignaturesLeft());

        // the Batch card signs without a PIN typed until its 100 are used, then after the PIN again
        for (int i = 0; i < 99; i++) {
            // An empty PIN goes in before each call, and these 99 signatures bring the count from
            // 99 to 0.
            model.setPin(new byte[0]);
            model.sign();
        }
        model.setPin(new byte[0]);
        // The next signature is refused with message 12000014, which names the limit of 100.
        IllegalStateException refused = assertThrows(IllegalStateException.class, model::sign);
        assertEquals(MessageCatalog.getMessage(12000014, "100"), refused.getMessage());
        model.setPin("123456".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        model.sign();
        // With the PIN given again signing works, and the count is back to 99, one of 100 used.
        assertEquals(99, model.getSignaturesLeft());
    }

    @Test
    void cardTypeDecidesTheInputsShown() throws Exception {
        startSigning("1");
        String shown = SignatureDetailsPanelTest.texts();
        // Card type 1 shows the PIN label without the text that type 3 shows.
        assertTrue(shown.contains("PIN of the signature card:"), shown);
        assertFalse(shown.contains("D-Trust"), shown);
        // close() runs between the two dialogs so that texts() reads only the second one.
        close();
        startSigning("3");
        shown = SignatureDetailsPanelTest.texts();
        assertTrue(shown.contains("D-Trust"), shown);
        // Card type 3 shows that text but no prompt for the card's number.
        assertFalse(shown.contains("card's number"), shown);
    }
}
