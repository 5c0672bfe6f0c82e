/*
 * Simulates one reader holding a signature card for javax.smartcardio, loading card data from the
 * file the simcard property names and answering APDUs in process.
 */
package welroren.simcard;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * STAND-IN FOR A DEVICE: a simulated D-Trust signature card in a simulated card reader, reached
 * through javax.smartcardio like a real reader. Name this class as the card provider in the
 * settings to use it. The card's data comes from the properties file the system property
 * <code>simcard</code> names (default <code>stubs/card/card.properties</code>): card number,
 * token info, PIN, RSA key and certificate. It answers SELECT (application by AID, files 2F02 card
 * number, 5032 token info, C000 certificate), READ BINARY, VERIFY (with PIN, without data for the
 * status, P1 FF to reset), MANAGE SECURITY ENVIRONMENT and PERFORM SECURITY OPERATION (compute
 * digital signature over a DigestInfo, decipher as raw RSA). Security operations need the PIN
 * (6982 before), three wrong PINs block it (6983).
 */
public class SimulatedCardProvider extends Provider {
    public SimulatedCardProvider() {
        super("SimulatedCard", "1.0", "Simulated D-Trust card reader");
        put("TerminalFactory.SimulatedCard", Factory.class.getName());
    }

    /** The terminal factory with the one simulated reader. */
    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                // The state is ignored and the reader is always listed; under the smartcardio
                // contract, list(state) gives only terminals in that state.
                public List<CardTerminal> list(State state) {
                    return List.of(new Reader());
                }

                // Returns true at once, whereas the smartcardio contract blocks until a card is
                // inserted or removed or the timeout runs out.
                public boolean waitForChange(long timeout) {
                    return true;
                }
            };
        }
    }

    private static class Reader extends CardTerminal {
        public String getName() {
            return "Simulated card reader";
        }

        /**
         * The protocol argument is ignored and getProtocol always answers T=1, whereas a real
         * connect uses the protocol asked for.
         */
        public Card connect(String protocol) throws CardException {
            try {
                return new SimulatedCard();
            } catch (Exception e) {
                throw new CardException("Cannot load the simulated card: " + e, e);
            }
        }

        public boolean isCardPresent() {
            return true;
        }

        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        /**
         * Returns false at once; under the contract a timeout of 0 waits without end.
         */
        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }

    private static class SimulatedCard extends Card {
        private final HashMap<Integer, byte[]> files = new HashMap<Integer, byte[]>();
        private final byte[] pin;
        private final PrivateKey key;
        private byte[] selected;
        private boolean verified;
        private int retries = 3;
        private int keyReference = -1;
        private final CardChannel channel = new CardChannel() {
            public Card getCard() {
                return SimulatedCard.this;
            }

            public int getChannelNumber() {
                return 0;
            }

            public ResponseAPDU transmit(CommandAPDU command) {
                return new ResponseAPDU(process(command));
            }

            public int transmit(ByteBuffer command, ByteBuffer response) {
                byte[] apdu = new byte[command.remaining()];
                command.get(apdu);
                byte[] answer = process(new CommandAPDU(apdu));
                response.put(answer);
                return answer.length;
            }

            public void close() {
            }
        };

        SimulatedCard() throws Exception {
            Path config = Path.of(System.getProperty("simcard", "stubs/card/card.properties"));
            Properties data = new Properties();
            data.load(Files.newBufferedReader(config));
            Path folder = config.toAbsolutePath().getParent();
            byte[] cardNumber = hex(data.getProperty("cardNumber"));
            byte[] gdo = new byte[cardNumber.length + 2];
            gdo[0] = 0x5A;
            gdo[1] = (byte) cardNumber.length;
            System.arraycopy(cardNumber, 0, gdo, 2, cardNumber.length);
            files.put(0x2F02, gdo);
            files.put(0x5032, data.getProperty("tokenInfo").getBytes(StandardCharsets.UTF_8));
            files.put(0xC000, CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(folder.resolve(data.getProperty("certificate")))).getEncoded());
            pin = data.getProperty("pin").getBytes(StandardCharsets.US_ASCII);
            String pem = Files.readString(folder.resolve(data.getProperty("key"))).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }

        private static byte[] hex(String text) {
            byte[] b = new byte[text.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            return b;
        }

        private static byte[] sw(int sw) {
            return new byte[] {(byte) (sw >> 8), (byte) sw};
        }

        private static byte[] ok(byte[] data) {
            byte[] answer = Arrays.copyOf(data, data.length + 2);
            answer[data.length] = (byte) 0x90;
            return answer;
        }

        private byte[] process(CommandAPDU command) {
            byte[] data = command.getData();
            int p1p2 = command.getP1() << 8 | command.getP2();
            switch (command.getINS()) {
                case 0xA4: // SELECT
                    if (command.getP1() == 4) return sw(0x9000);
                    selected = data.length == 2 ? files.get((data[0] & 0xff) << 8 | data[1] & 0xff) : null;
                    return sw(selected != null ? 0x9000 : 0x6A82);
                case 0xB0: // READ BINARY
                    if (selected == null) return sw(0x6986);
                    if (p1p2 > selected.length) return sw(0x6B00);
                    return ok(Arrays.copyOfRange(selected, p1p2, Math.min(selected.length, p1p2 + command.getNe())));
                case 0x20: // VERIFY
                    if (command.getP1() == 0xFF) {
                        verified = false;
                        return sw(0x9000);
                    }
                    if (retries == 0) return sw(0x6983);
                    if (data.length == 0) return sw(verified ? 0x9000 : 0x63C0 | retries);
                    verified = Arrays.equals(data, pin);
                    retries = verified ? 3 : retries - 1;
                    return sw(verified ? 0x9000 : retries == 0 ? 0x6983 : 0x63C0 | retries);
                case 0x22: // MANAGE SECURITY ENVIRONMENT: 84 01 key reference first
                    if (command.getP1() != 0x41 || data.length < 3 || data[0] != (byte) 0x84) return sw(0x6A80);
                    keyReference = data[2] & 0xff;
                    return sw(0x9000);
                case 0x2A: // PERFORM SECURITY OPERATION
                    if (!verified) return sw(0x6982);
                    if (keyReference < 0) return sw(0x6985);
                    try {
                        if (p1p2 == 0x9E9A) {
                            Signature signature = Signature.getInstance("NONEwithRSA");
                            signature.initSign(key);
                            signature.update(data);
                            return ok(signature.sign());
                        }
                        if (p1p2 == 0x8086 && data.length > 1 && data[0] == 0) {
                            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
                            rsa.init(Cipher.DECRYPT_MODE, key);
                            return ok(rsa.doFinal(data, 1, data.length - 1));
                        }
                        return sw(0x6A86);
                    } catch (Exception e) {
                        return sw(0x6A80);
                    }
                default:
                    return sw(0x6D00);
            }
        }

        public ATR getATR() {
            return new ATR(new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        }

        public String getProtocol() {
            return "T=1";
        }

        public CardChannel getBasicChannel() {
            return channel;
        }

        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("The simulated card has no logical channels");
        }

        /**
         * Empty here, so nothing is locked out, unlike exclusive access to a real card.
         */
        public void beginExclusive() {
        }

        public void endExclusive() {
        }

        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("The simulated reader takes no control commands");
        }

        /**
         * Does nothing, so the channel keeps answering; a disconnected smartcardio Card throws
         * IllegalStateException on further use.
         */
        public void disconnect(boolean reset) {
        }
    }
}
