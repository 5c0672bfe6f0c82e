package welroren.secsignersigg;

/**
 * Shows the details of the current verification: the messages of the certificate chain
 * validation and the certificates of the chain ("VerifySigDetail").
 */
public class VerificationDetailsPanel extends DocumentPanel {
    @Override
    public void refresh() {
        title.setText(getString(91000008));
        try {
            VerificationResult result = ((DocumentModel) getModel()).verify(true, false);
            StringBuilder b = new StringBuilder(result.getStatusText()).append("\n\n");
            for (String message : result.getMessages()) b.append(message).append('\n');
            b.append("\nCertificate chain:\n");
            for (String info : result.getChainInfos()) b.append(info).append("\n\n");
            text.setText(b.toString());
            text.setCaretPosition(0);
        } catch (Exception e) {
            Log.exception(e);
            text.setText(getString(90000018) + e.getMessage());
        }
    }
}
