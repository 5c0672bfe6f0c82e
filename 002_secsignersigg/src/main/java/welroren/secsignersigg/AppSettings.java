package welroren.secsignersigg;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The program's settings: the defaults of <code>welroren/secsignersigg/settings.properties</code>,
 * overridden by the file the system property <code>settings</code> names.
 */
public class AppSettings {
    private final Properties values = new Properties();

    public static AppSettings load() throws IOException {
        AppSettings settings = new AppSettings();
        try (InputStream in = AppSettings.class.getResourceAsStream("settings.properties")) {
            settings.values.load(in);
        }
        String file = System.getProperty("settings");
        if (file != null) {
            try (Reader in = Files.newBufferedReader(Path.of(file))) {
                settings.values.load(in);
            }
        }
        return settings;
    }

    /**
     * @return the setting, <code>null</code> if it is not set or empty.
     */
    String value(String key) {
        String value = values.getProperty(key, "").trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * @return the OCSP responder to ask instead of the one each certificate names, or <code>null</code>.
     */
    public String getOcspResponder() {
        return value("ocspResponder");
    }

    /**
     * @return the file name proposed for saving an OCSP response.
     */
    public String getOcspResponseFile() {
        return value("ocspResponseFile");
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(values.getProperty(key, "false").trim());
    }

    /**
     * @return the card type: 1 other cards, 2 and 3 D-Trust cards; odd types have no card number.
     */
    public int getCardType() {
        return Integer.parseInt(value("cardType"));
    }

    public String getCaData() {
        return values.getProperty("caData");
    }

    public int getRowHeight() {
        return Integer.parseInt(values.getProperty("rowHeight", "0").trim());
    }

    public boolean isHeaderShown() {
        return flag("headerShown");
    }

    public boolean isDocumentButtonShown() {
        return flag("documentButtonShown");
    }

    public boolean isCertificateDetailsShown() {
        return flag("certificateDetailsShown");
    }

    public boolean isOcspButtonShown() {
        return flag("ocspButtonShown");
    }

    public boolean isSaveButtonShown() {
        return flag("saveButtonShown");
    }

    public boolean isExtraInfoShown() {
        return flag("extraInfoShown");
    }

    public Color getInfoColor() {
        return Color.decode(values.getProperty("infoColor", "#000080").trim());
    }

    public boolean isSaveAll() {
        return flag("saveAll");
    }

    public boolean isAutoSaveReports() {
        return flag("autoSaveReports");
    }

    public boolean isSaveReportsWithoutDialog() {
        return flag("saveReportsWithoutDialog");
    }

    /**
     * @return the folder of the reports, <code>null</code> if none is set.
     */
    public String getReportDirectory() {
        String folder = values.getProperty("reportDirectory", "").trim();
        return folder.isEmpty() ? null : folder;
    }

    public boolean isReportOpenedExternally() {
        return flag("reportOpenedExternally");
    }

    public boolean isReportScrollable() {
        return flag("reportScrollable");
    }

    public boolean isReportWrapped() {
        return flag("reportWrapped");
    }
}
