/*
 * Runs the card classes against a simulated card provider configured through a properties file and
 * a JVM-wide system property. The tests check PIN handling and signing, the class that each card
 * number yields, the exact command bytes for setting the security environment, and the signature
 * counting of batch cards before and after PIN verification.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DTrustCardTest {
    private static final byte[] PIN = "123456".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] TEXT = "signed text".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    /** connects to the simulated card with the card number */
    private CardConnection connect(String cardNumber) throws Exception {
        // The configuration is written before the connection is made; each call overwrites the
        // shared system property with the new card number.
        simulate(dir, cardNumber);
        return new CardConnection("welroren.simcard.SimulatedCardProvider");
    }

    /** makes the simulated card one with the card number */
    static void simulate(Path dir, String cardNumber) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module directory.
        Path data = Path.of("../stubs/card").toAbsolutePath();
        Path config = dir.resolve("card.properties");
        // Backslashes are turned into slashes because the properties format treats a backslash as
        // an escape character.
        Files.writeString(config, "cardNumber=" + cardNumber + "\ntokenInfo=test card\npin=123456\n"
                + "key=" + data.resolve("card-key.pem").toString().replace('\\', '/') + "\n"
                + "certificate=" + data.resolve("card-cert.pem").toString().replace('\\', '/') + "\n");
        System.setProperty("simcard", config.toString());
    }

    private static byte[] digestInfo() throws Exception {
        // The fixed prefix is prepended to the SHA-256 digest of TEXT, so the card receives a
        // complete value to sign rather than the raw text.
        return HexUtils.decode("3031300D060960864801650304020105000420"
                + HexUtils.encode(MessageDigest.getInstance("SHA-256").digest(TEXT)));
    }

    @Test
    void signsAHashAfterThePin() throws Exception {
        DTrustCardV30 card = DTrustCardV30.create(connect("D276000144100012345A"));
        assertEquals("D-Trust card V3.0", card.getCardType());
        assertEquals(0x63C3, card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN));
        // Signing before the PIN is verified must fail with a status word, not return a signature.
        CardStatusException refused = assertThrows(CardStatusException.class, () -> card.sign(digestInfo()));
        assertEquals(0x6982, refused.getStatusWord());

        card.verifyPin(PIN);
        assertEquals(0x9000, card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN));
        byte[] signature = card.sign(digestInfo());
        Signature check = Signature.getInstance("SHA256withRSA");
        // The signature is checked with the certificate read from the card, over the original
        // TEXT, so it proves the card signed the prepared digest.
        check.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(card.readCertificate())));
        check.update(TEXT);
        assertTrue(check.verify(signature));

        // A wrong PIN after a correct one is refused with 0x63C2, where the untouched card
        // reported 0x63C3.
        CardStatusException wrongPin = assertThrows(CardStatusException.class, () -> card.verifyPin("000000".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0x63C2, wrongPin.getStatusWord());
    }

    @Test
    void subTypeOfTheCardNumberPicksTheClass() throws Exception {
        // Only the character after D276000144 differs between these numbers: 1 and 2 give the base
        // class, 3 the Multi card, 4 the Batch card, while 5 and a number cut short both throw.
        assertTrue(DTrustCardV30.create(connect("D276000144200012345A")).getClass() == DTrustCardV30.class);
        DTrustCardV30 multi = DTrustCardV30.create(connect("D276000144300012345A"));
        assertEquals("D-Trust card V3.0 Multi", multi.getCardType());
        assertEquals(Integer.MAX_VALUE, ((SignatureCountingCard) multi).getSignaturesLeft());
        assertEquals("D-Trust card V3.0 Batch", DTrustCardV30.create(connect("D276000144400012345A")).getCardType());
        assertThrows(OperationException.class, () -> DTrustCardV30.create(connect("D276000144500012345A")));
        assertThrows(OperationException.class, () -> DTrustCardV30.create(connect("D276000144")));
    }

    @Test
    void securityEnvironmentBytes() throws Exception {
        List<byte[]> sent = new ArrayList<byte[]>();
        // The anonymous subclass records every command before passing it on, so sent.get(n) is the
        // nth command of this test.
        DTrustCardV30 card = new DTrustCardV30(connect("D276000144100012345A")) {
            protected byte[] transmit(byte[] apdu) throws OperationException {
                sent.add(apdu);
                // the card refuses the security environment for key 5
                return apdu[1] == 0x22 && apdu[7] == (byte) 0x85 ? new byte[] {0x6A, (byte) 0x88} : super.transmit(apdu);
            }
        };
        card.setSecurityEnvironment(0xB6, 3, false, CardIds.HashAlgorithm.SHA256, 4);
        // The last argument 4 appears as 0x84 at byte 7, which is why 5 gives the 0x85 the
        // override refuses.
        assertArrayEquals(HexUtils.decode("002241B607840184890213 23"), sent.get(0));
        card.setSecurityEnvironment(0xB6, 4, true, CardIds.HashAlgorithm.SHA256, 4);
        // The flag set to true with key 4 lengthens the trailing element by one byte and appends
        // 40.
        assertArrayEquals(HexUtils.decode("002241B6088401848903133340"), sent.get(1));
        card.setSecurityEnvironment(0xB8, 0, false, CardIds.HashAlgorithm.SHA256, 4);
        assertArrayEquals(HexUtils.decode("002241B803840184"), sent.get(2));
        // This call throws OperationException rather than CardStatusException, unlike the card's
        // own refusal tested next.
        assertThrows(OperationException.class, () -> card.setSecurityEnvironment(0xB6, 7, true, CardIds.HashAlgorithm.SHA256, 4));
        CardStatusException refused = assertThrows(CardStatusException.class, () -> card.setSecurityEnvironment(0xB6, 3, false, CardIds.HashAlgorithm.SHA256, 5));
        assertEquals(0x6A88, refused.getStatusWord());
    }

    @Test
    void batchCardsCountSignaturesUntilThePin() throws Exception {
        DTrustCardV30 batch = DTrustCardV30.create(connect("D276000144400012345A"));
        // Before any PIN is verified the batch card reports no signatures left.
        assertEquals(0, ((SignatureCountingCard) batch).getSignaturesLeft());
        batch.verifyPin(PIN);
        // One PIN verification allows exactly 100 signatures; the 101st fails until the PIN is
        // verified again, which restores the count so that one signature leaves 99.
        for (int i = 0; i < 100; i++) batch.sign(digestInfo());
        assertEquals(0, ((SignatureCountingCard) batch).getSignaturesLeft());
        assertThrows(OperationException.class, () -> batch.sign(digestInfo()));
        batch.verifyPin(PIN);
        batch.sign(digestInfo());
        assertEquals(99, ((SignatureCountingCard) batch).getSignaturesLeft());

        DTrustCardV31Batch v31 = new DTrustCardV31Batch(connect("D276000144400012345A"));
        v31.verifyPin(PIN);
        v31.sign(digestInfo());
        assertEquals(99, v31.getSignaturesLeft());
        // Resetting the security status drops the remaining count to zero, and the PIN status
        // returns to that of an unverified card.
        v31.resetSecurityStatus();
        assertEquals(0, v31.getSignaturesLeft());
        assertThrows(OperationException.class, () -> v31.sign(digestInfo()));
        assertEquals(0x63C3, v31.getPinStatus(CardIds.PinReference.SIGNATURE_PIN));
    }
}
