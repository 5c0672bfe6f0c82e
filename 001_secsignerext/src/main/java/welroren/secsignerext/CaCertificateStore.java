package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The CA certificates known to the validation, and the trust centres they belong to.
 */
public class CaCertificateStore {
  private final ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
  private final HashMap<Long, String> trustcenters = new HashMap<Long, String>();

  /**
   * Reads a CA data folder: its file <code>cadata.properties</code> names the trust centres
   * (<code>trustcenter.&lt;id&gt;=&lt;name&gt;</code>) and the DER certificate files of the folder,
   * each with its flags (<code>&lt;file&gt;=[anchor] [trustcenter=&lt;id&gt;] [invalid]</code>).
   */
  public static CaCertificateStore load(File folder) throws IOException, ParseException {
    Properties data = new Properties();
    try (Reader in = Files.newBufferedReader(new File(folder, "cadata.properties").toPath())) {
      data.load(in);
    }
    CaCertificateStore store = new CaCertificateStore();
    for (String key : data.stringPropertyNames()) {
      String value = data.getProperty(key).trim();
      if (key.startsWith("trustcenter.")) {
        store.trustcenters.put(Long.valueOf(key.substring(12)), value);
        continue;
      }
      X509Certificate cert = new X509Certificate(Files.readAllBytes(new File(folder, key).toPath()));
      for (String flag : value.split("\\s+")) {
        if (flag.equals("anchor")) cert.trustAnchor = true;
        else if (flag.equals("invalid")) cert.markedInvalid = true;
        else if (flag.startsWith("trustcenter=")) cert.trustedCaId = Long.valueOf(flag.substring(12));
      }
      store.certificates.add(cert);
    }
    return store;
  }

  public void addCertificates(X509Certificate[] add) {
    for (X509Certificate cert : add) {
      if (!certificates.contains(cert)) certificates.add(cert);
    }
  }

  /**
   * @return the certificates the selector matches, or <code>null</code> if none does.
   */
  public X509Certificate[] find(CertSelector selector) {
    ArrayList<X509Certificate> found = new ArrayList<X509Certificate>();
    for (X509Certificate cert : certificates) {
      if (selector.matches(cert)) found.add(cert);
    }
    return found.isEmpty() ? null : found.toArray(new X509Certificate[0]);
  }

  public String getTrustcenterName(long id) {
    return trustcenters.get(id);
  }
}
