package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * The connection to the card in the first card reader, through javax.smartcardio.
 */
public class CardConnection {
    private final CardChannel channel;

    /**
     * @param providerClass the class of a java.security.Provider whose terminal factory is used
     *                      instead of the system's PC/SC readers, or <code>null</code>.
     */
    public CardConnection(String providerClass) throws OperationException {
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            if (providerClass != null && !providerClass.isEmpty()) {
                Provider provider = (Provider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
                for (Provider.Service service : provider.getServices()) {
                    if (service.getType().equals("TerminalFactory")) {
                        factory = TerminalFactory.getInstance(service.getAlgorithm(), null, provider);
                    }
                }
            }
            List<CardTerminal> readers = factory.terminals().list(CardTerminals.State.CARD_PRESENT);
            if (readers.isEmpty()) throw new OperationException("No card in a card reader");
            channel = readers.get(0).connect("*").getBasicChannel();
        } catch (ReflectiveOperationException | GeneralSecurityException | CardException e) {
            throw new OperationException("Cannot connect to the card: " + e);
        }
    }

    /**
     * @return the card's answer: data and status word.
     */
    public byte[] transmit(byte[] apdu) throws OperationException {
        try {
            return channel.transmit(new CommandAPDU(apdu)).getBytes();
        } catch (CardException e) {
            throw new OperationException("Card communication failed: " + e.getMessage());
        }
    }
}
