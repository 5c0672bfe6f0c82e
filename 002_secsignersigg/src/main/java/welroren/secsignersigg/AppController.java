package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import welroren.secsignerext.CaCertificateStore;
import welroren.secsignerext.CertificateChainValidator;

/**
 * Holds what the dialogs share: the settings, the message factory and the certificate chain
 * validator over the CA data.
 */
public class AppController {
    private final AppSettings settings;
    private final DialogFactory dialogFactory = new DialogFactory();
    private final CertificateChainValidator validator;
    private final FocusScheduler focus = new FocusScheduler();

    public AppController(AppSettings settings) throws IOException, ParseException {
        this.settings = settings;
        validator = new CertificateChainValidator(CaCertificateStore.load(new File(settings.getCaData())));
    }

    public AppSettings getSettings() {
        return settings;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    /**
     * @return the certificate chain validator over the CA data.
     */
    public CertificateChainValidator getChainValidator() {
        return validator;
    }

    public FocusScheduler getFocusScheduler() {
        return focus;
    }

    /**
     * @return the host of the HTTP proxy of the online check, <code>null</code> for none.
     */
    public String getProxyHost() {
        return settings.value("proxyHost");
    }

    public int getProxyPort() {
        return Integer.parseInt(settings.value("proxyPort"));
    }

    /**
     * @return the connect timeout of the online check in milliseconds.
     */
    public int getConnectTimeout() {
        return Integer.parseInt(settings.value("connectTimeout"));
    }

    /**
     * @return the read timeout of the online check in milliseconds.
     */
    public int getReadTimeout() {
        return Integer.parseInt(settings.value("readTimeout"));
    }

    /**
     * @return whether time stamps must come from a qualified certificate.
     */
    public boolean requiresQualifiedTimestamps() {
        return Boolean.parseBoolean(settings.value("qualifiedTimestamps"));
    }

    /**
     * Asks for a file and saves the data in it.
     *
     * @param filter a pattern such as "*.der" for the files offered, or <code>null</code>
     * @param name   the file name proposed, or <code>null</code>
     */
    public void saveAs(byte[] data, String filter, String name) throws IOException {
        JFileChooser chooser = new JFileChooser();
        if (filter != null) chooser.setFileFilter(new FileNameExtensionFilter(filter, filter.substring(filter.lastIndexOf('.') + 1)));
        if (name != null) chooser.setSelectedFile(new File(name));
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            Files.write(chooser.getSelectedFile().toPath(), data);
        }
    }
}
