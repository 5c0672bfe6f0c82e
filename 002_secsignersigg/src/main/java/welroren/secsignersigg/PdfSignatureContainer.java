package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The signature of a signed PDF document: the CMS signature of its first signature field over the
 * signed byte range.
 */
public class PdfSignatureContainer extends SignatureContainer {
    private final PdfSignatureField field;

    public PdfSignatureContainer(byte[] pdf) throws ParseException {
        this(pdf, PdfSignatureField.find(pdf));
    }

    private PdfSignatureContainer(byte[] pdf, PdfSignatureField field) throws ParseException {
        super(field.getContents(), field.getSignedBytes(pdf));
        this.field = field;
    }

    public PdfSignatureField getSignatureField(int signer) {
        return field;
    }

    /**
     * @return <code>true</code> if revisions were added after the given one.
     */
    public boolean isModifiedAfter(int revision) {
        return revision < field.getRevisionCount() - 1;
    }

    public int getRevisionCount() {
        return field.getRevisionCount();
    }

    @Override
    public String getSignatureName(int signer) {
        return field.getName();
    }

    @Override
    public String getLockInfo() {
        return field.isLocked() ? "The signature field locks the document." : null;
    }
}
