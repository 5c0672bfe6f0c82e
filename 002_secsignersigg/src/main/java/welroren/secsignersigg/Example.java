package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import welroren.secsignerext.Asn1Object;
import welroren.secsignerext.Asn1Sequence;
import welroren.secsignerext.CaCertificateStore;
import welroren.secsignerext.CertSelector;
import welroren.secsignerext.CertificateBase;
import welroren.secsignerext.CertificateChainValidator;
import welroren.secsignerext.CertificateRevocationList;
import welroren.secsignerext.ValidationEvent;
import welroren.secsignerext.X509Certificate;

/**
 * The README's example: runs the library calls on files given to it.
 * <ul>
 * <li><code>crl &lt;file&gt;</code> prints a DER CRL and checks that it encodes to the same bytes</li>
 * <li><code>chain &lt;CA data folder&gt; &lt;DER certificate&gt; [yyyy-MM-dd] [qualified] [securedevice]</code>
 * validates the certificate's chain at the date (default: now)</li>
 * </ul>
 */
public class Example {
  public static void main(String[] args) throws IOException {
    try {
      if (args.length == 2 && args[0].equals("crl")) {
        crl(Files.readAllBytes(Path.of(args[1])));
        return;
      }
      if (args.length >= 3 && args[0].equals("chain")) {
        chain(args);
        return;
      }
    }
    catch (ParseException e) {
      System.out.println("rejected: " + e.getMessage());
      System.exit(1);
    }
    System.err.println("usage: crl <file> | chain <CA data folder> <certificate> [yyyy-MM-dd] [qualified] [securedevice]");
    System.exit(2);
  }

  private static void crl(byte[] bytes) throws ParseException {
    // a CRL is SEQUENCE { tbsCertList, signatureAlgorithm, signature }
    Asn1Sequence tbs = (Asn1Sequence)((Asn1Sequence)Asn1Object.parse(bytes)).get(0);
    CertificateRevocationList crl = new CertificateRevocationList(tbs);
    System.out.println(crl.toIndentedString("", false));
    int from = (int)crl.getEncodedOffset();
    byte[] original = Arrays.copyOfRange(bytes, from, from + (int)crl.getEncodedLength());
    System.out.println("encoded again: " + (Arrays.equals(crl.getEncoded(), original) ? "same bytes" : "other bytes"));
  }

  private static void chain(String[] args) throws IOException, ParseException {
    CaCertificateStore store = CaCertificateStore.load(new File(args[1]));
    X509Certificate cert = new X509Certificate(Files.readAllBytes(Path.of(args[2])));
    // the CA data's own entry of the certificate carries its flags
    X509Certificate[] known = store.find(new CertSelector(cert.getIssuer(), cert.getSerialNumber().toByteArray()));
    if (known != null) cert = known[0];
    List<String> options = Arrays.asList(args).subList(3, args.length);
    Date testDate = options.isEmpty() || !options.get(0).matches("\\d{4}-\\d\\d-\\d\\d") ? new Date()
        : new SimpleDateFormat("yyyy-MM-dd").parse(options.get(0));

    Vector<String> messages = new Vector<String>();
    Vector<String> infos = new Vector<String>();
    Vector<CertificateBase> chain = new Vector<CertificateBase>();
    Vector<ValidationEvent> events = new Vector<ValidationEvent>();
    int code = new CertificateChainValidator(store).validateChain(cert, testDate, messages, infos, chain, events, false,
        false, options.contains("qualified"), options.contains("securedevice"));
    System.out.println("result: " + code);
    System.out.println("messages:");
    messages.forEach(m -> System.out.println("  " + m));
    System.out.println("chain infos:");
    infos.forEach(i -> System.out.println("  " + i));
    System.out.println("events: " + events);
  }
}
