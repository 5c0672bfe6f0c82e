package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A CMS signature with the signed content inside.
 */
public class EmbeddedSignatureContainer extends SignatureContainer {
    public EmbeddedSignatureContainer(byte[] signature) throws ParseException {
        super(signature, null);
        content = cms.getSignedContent() == null ? null : (byte[]) cms.getSignedContent().getContent();
    }
}
