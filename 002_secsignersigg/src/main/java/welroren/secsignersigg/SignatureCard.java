package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

/**
 * A signature card with an RSA key: reads token info, card number and certificate, verifies the
 * PIN, sets the security environment and computes signatures.
 */
public abstract class SignatureCard {
    /** the signature application (DIN SIG) */
    private static final byte[] SELECT_SIGNATURE_APPLICATION = {0, (byte) 0xA4, 4, 0x0C, 6, (byte) 0xD2, 0x76, 0, 0, 0x66, 1};
    private static final int TOKEN_INFO_FILE = 0x5032, CARD_NUMBER_FILE = 0x2F02, CERTIFICATE_FILE = 0xC000;

    private final CardConnection connection;
    /** the default hash algorithm */
    protected CardIds.HashAlgorithm hashAlgorithm = CardIds.HashAlgorithm.SHA256;
    /** the reference of the signature key */
    protected Integer keyReference = 4;
    /** the modulus length of the signature key in bytes, 0 until {@link #readModulusLength()} has read it */
    protected int modulusLength;
    /** the security status: the PIN has been verified */
    protected boolean pinVerified;

    protected SignatureCard(CardConnection connection) throws CardStatusException, OperationException {
        this.connection = connection;
    }

    /**
     * Sends one APDU.
     *
     * @return the answer: data and status word.
     */
    protected byte[] transmit(byte[] apdu) throws OperationException {
        return connection.transmit(apdu);
    }

    /**
     * @return the data of an answer with status word 9000.
     * @throws CardStatusException for any other status word.
     */
    private static byte[] check(byte[] answer, String what) throws CardStatusException {
        byte sw1 = answer[answer.length - 2], sw2 = answer[answer.length - 1];
        if (sw1 != (byte) 0x90 || sw2 != 0) throw new CardStatusException(sw1, sw2, what);
        return Arrays.copyOf(answer, answer.length - 2);
    }

    private byte[] readFile(int fid) throws CardStatusException, OperationException {
        check(transmit(new byte[] {0, (byte) 0xA4, 2, 0x0C, 2, (byte) (fid >> 8), (byte) fid}), "Cannot select card file " + Integer.toHexString(fid));
        byte[] content = new byte[0];
        while (true) {
            int offset = content.length;
            byte[] data = check(transmit(new byte[] {0, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) 0xE0}), "Cannot read card file");
            content = Arrays.copyOf(content, offset + data.length);
            System.arraycopy(data, 0, content, offset, data.length);
            if (data.length < 0xE0) return content;
        }
    }

    /**
     * @return the token info of the card.
     */
    public String getTokenInfo() throws CardStatusException, OperationException {
        return new String(readFile(TOKEN_INFO_FILE), StandardCharsets.UTF_8);
    }

    /**
     * @return the card number (ICCSN, tag 5A of EF.GDO), <code>null</code> if the card has none.
     */
    public byte[] getCardNumber() throws CardStatusException, OperationException {
        byte[] gdo = readFile(CARD_NUMBER_FILE);
        if (gdo.length < 2 || gdo[0] != 0x5A) return null;
        return Arrays.copyOfRange(gdo, 2, Math.min(gdo.length, 2 + (gdo[1] & 0xff)));
    }

    /**
     * @return the DER certificate of the signature key.
     */
    public byte[] readCertificate() throws CardStatusException, OperationException {
        return readFile(CERTIFICATE_FILE);
    }

    /**
     * Reads the modulus length of the signature key from the card's certificate.
     */
    protected void readModulusLength() throws CardStatusException, OperationException {
        try {
            RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(readCertificate())).getPublicKey();
            modulusLength = (key.getModulus().bitLength() + 7) / 8;
        } catch (CertificateException | ClassCastException e) {
            throw new OperationException("Cannot read the key of the card's certificate: " + e.getMessage());
        }
    }

    /**
     * Before signing: selects the signature application.
     */
    protected void selectSignatureApplication() throws CardStatusException, OperationException {
        check(transmit(SELECT_SIGNATURE_APPLICATION), "Cannot select the signature application");
    }

    /**
     * Signs a hash value (a DigestInfo) with the signature key.
     */
    public byte[] sign(byte[] hashValue) throws CardStatusException, OperationException {
        selectSignatureApplication();
        return computeSignature(hashValue, hashAlgorithm, keyReference.byteValue());
    }

    /**
     * Computes a digital signature over a DigestInfo.
     */
    protected byte[] computeSignature(byte[] hashValue, CardIds.HashAlgorithm hashOIDAlgorithm, int aid) throws CardStatusException, OperationException {
        return performSecurityOperation(hashValue, hashOIDAlgorithm.id, false, hashOIDAlgorithm, aid, true);
    }

    /**
     * Computes a signature with the decipher function over a block that is already padded.
     */
    protected byte[] decipher(byte[] hashValue, CardIds.HashAlgorithm hashOIDAlgorithm, int aid) throws CardStatusException, OperationException {
        return performSecurityOperation(hashValue, 0, false, hashOIDAlgorithm, aid, true);
    }

    /**
     * The security operation with the key: algorithm id 0 deciphers the data, any other id computes
     * a digital signature. <code>doSign</code> marks signatures, which batch cards count.
     */
    protected byte[] performSecurityOperation(byte[] data, int hashOIDAlgorithm, boolean rsaPSS, CardIds.HashAlgorithm hashOID, int aid, boolean doSign)
            throws CardStatusException, OperationException {
        boolean decipher = hashOIDAlgorithm == 0;
        if (needsSecurityEnvironment()) setSecurityEnvironment(decipher ? 0xB8 : 0xB6, hashOIDAlgorithm, rsaPSS, hashOID, aid);
        byte[] body = data;
        if (decipher) {
            // padding indicator
            body = new byte[data.length + 1];
            System.arraycopy(data, 0, body, 1, data.length);
        }
        CommandAPDU command = new CommandAPDU(0, 0x2A, decipher ? 0x80 : 0x9E, decipher ? 0x86 : 0x9A, body,
                body.length > 255 ? 65536 : 256);
        return check(transmit(command.getBytes()), "The card did not compute the signature");
    }

    /**
     * @return <code>true</code> if the security environment must be set before each signature.
     */
    protected abstract boolean needsSecurityEnvironment();

    /**
     * Sets the security environment (MANAGE SECURITY ENVIRONMENT) for the key.
     */
    protected abstract void setSecurityEnvironment(int ins, int algID, boolean rsaPSS, CardIds.HashAlgorithm hashOID, int keyReference) throws CardStatusException, OperationException;

    /**
     * @return the status word of the PIN: 9000 verified, 63Cx x tries left.
     */
    protected abstract int getPinStatus(CardIds.PinReference pid) throws OperationException;

    /**
     * @return the card type.
     */
    public abstract String getCardType();

    /**
     * Verifies the PIN of the signature key.
     */
    public void verifyPin(byte[] pin) throws CardStatusException, OperationException {
        verify(pin);
    }

    public void verifyPin(Pin key) throws CardStatusException, OperationException {
        verify(key.pin);
    }

    private void verify(byte[] pin) throws CardStatusException, OperationException {
        byte[] apdu = Arrays.copyOf(new byte[] {0, 0x20, 0, (byte) CardIds.PinReference.SIGNATURE_PIN.getReference(), (byte) pin.length}, 5 + pin.length);
        System.arraycopy(pin, 0, apdu, 5, pin.length);
        check(transmit(apdu), "The card did not accept the PIN");
        pinVerified = true;
    }

    /**
     * Resets the security status: the PIN must be given again.
     */
    public void resetSecurityStatus() throws CardStatusException, OperationException {
        check(transmit(new byte[] {0, 0x20, (byte) 0xFF, (byte) CardIds.PinReference.SIGNATURE_PIN.getReference()}), "Cannot reset the security status");
        pinVerified = false;
    }
}
