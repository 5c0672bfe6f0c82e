/*
 * Command-line driver for library calls. main() picks a helper from the first argument and the
 * exact argument count; each helper reads its input, calls the library and prints what it gets
 * back. A successful command returns before the usage text. A ParseException, CardStatusException
 * or OperationException ends the run with status 1, an argument list that matches no command ends
 * it with status 2, and an IOException from reading files leaves main unhandled.
 */
package welroren.secsignersigg;

import java.awt.BasicStroke;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * <li><code>pdf &lt;file&gt;</code> parses the indirect objects of an uncompressed PDF, writes each back and
 * checks its copy, prints the decoded length of each stream, a colour picked through each colour space
 * array object, and the alpha and stroke of each ExtGState</li>
 * <li><code>string &lt;hex bytes&gt;</code> decodes a PDF string and writes it in hex</li>
 * <li><code>image &lt;PNG or JPEG file&gt;</code> prints the image size and colour space name</li>
 * <li><code>card &lt;PIN&gt; [V31Batch]</code> signs with the D-Trust card in the reader of the
 * <code>card.provider</code> setting (system property)</li>
 * </ul>
 */
public class Example {
  public static void main(String[] args) throws IOException {
    try {
      // Counts are exact for most commands: "crl a b" matches no branch and ends at the usage
      // text.
      if (args.length == 2 && args[0].equals("crl")) {
        crl(Files.readAllBytes(Path.of(args[1])));
        return;
      }
      // "chain" needs the CA folder and the certificate; anything after them is read as options by
      // chain().
      if (args.length >= 3 && args[0].equals("chain")) {
        chain(args);
        return;
      }
      if (args.length == 2 && args[0].equals("pdf")) {
        pdf(Files.readAllBytes(Path.of(args[1])));
        return;
      }
      if (args.length == 2 && args[0].equals("string")) {
        // HexUtils.decode skips white space and pads a lone last digit with 0, so "4" gives the
        // single byte 0x40. The string is then shown as text, as written PDF syntax, and
        // re-encoded as hex in PDFDocEncoding.
        PdfString string = new PdfString(HexUtils.decode(args[1]));
        System.out.println("text: " + string.getText());
        System.out.println("written: " + written(string));
        System.out.println("hex in PDFDocEncoding: " + PdfString.hexEncode(string.getText(), false, new PdfDocCharset()));
        return;
      }
      if (args.length >= 2 && args[0].equals("card")) {
        // The PIN goes to the card as its US-ASCII bytes; the batch card class is used only when
        // the third argument is exactly "V31Batch".
        card(args[1].getBytes(StandardCharsets.US_ASCII), args.length > 2 && args[2].equals("V31Batch"));
        return;
      }
      if (args.length == 2 && args[0].equals("image")) {
        byte[] data = Files.readAllBytes(Path.of(args[1]));
        System.out.println("size: " + ImageUtils.getImageSize(data));
        System.out.println("colour space: " + ImageUtils.getColorSpaceName(data));
        // Arrays.copyOf pads with zero bytes when the file is shorter than four bytes, so the
        // decode call always gets four bytes.
        byte[] head = Arrays.copyOf(data, 4);
        System.out.println("first bytes " + HexUtils.encode(head) + " through decode [1 0]: "
            + HexUtils.encode(ImageUtils.applyDecodeArray(head, new float[] {1, 0})));
        return;
      }
    }
    catch (ParseException | CardStatusException | OperationException e) {
      System.out.println("rejected: " + e.getMessage());
      System.exit(1);
    }
    // Reached only when no branch above matched and returned.
    System.err.println("usage: crl <file> | chain <CA data folder> <certificate> [yyyy-MM-dd] [qualified] [securedevice]"
        + " | pdf <file> | string <hex bytes> | image <file> | card <PIN> [V31Batch]");
    System.exit(2);
  }

  /**
   * Parses the outer CRL sequence, takes element 0 and builds the CRL from it, then prints it. It
   * then compares the CRL's fresh encoding with the input bytes at the offset and length the
   * parser recorded. For example, offset 4 and length 300 compare against bytes[4..304).
   */
  private static void crl(byte[] bytes) throws ParseException {
    // a CRL is SEQUENCE { tbsCertList, signatureAlgorithm, signature }
    Asn1Sequence tbs = (Asn1Sequence)((Asn1Sequence)Asn1Object.parse(bytes)).get(0);
    CertificateRevocationList crl = new CertificateRevocationList(tbs);
    System.out.println(crl.toIndentedString("", false));
    // Offset and length are narrowed to int for Arrays.copyOfRange.
    int from = (int)crl.getEncodedOffset();
    byte[] original = Arrays.copyOfRange(bytes, from, from + (int)crl.getEncodedLength());
    System.out.println("encoded again: " + (Arrays.equals(crl.getEncoded(), original) ? "same bytes" : "other bytes"));
  }

  /**
   * Walks the file from its start, one indirect object after another. The ObjectStore indexes
   * every "n g obj" header first, so references inside the parsed objects can resolve to objects
   * further on.
   */
  private static void pdf(byte[] bytes) throws IOException, ParseException {
    PdfReader reader = new PdfReader(bytes);
    ObjectStore store = new ObjectStore(reader);
    // objects follow each other up to the cross-reference table
    PdfTokenizer next = new PdfTokenizer(reader);
    // Each pass peeks at the next token: it remembers the position, reads a token and seeks back,
    // so parseIndirectObject starts at the object header again. The loop ends at end of input
    // (type -1) or at the "xref" or "trailer" keyword.
    while (true) {
      int position = reader.getPosition();
      next.next();
      reader.seek(position);
      if (next.type == -1 || "xref".equals(next.value) || "trailer".equals(next.value)) break;
      IndirectObject object = IndirectObject.parseIndirectObject(reader, store, false);
      System.out.print(written(object));
      // Prints whether the object's copy compares equal to the object itself.
      System.out.println("% copy equal: " + object.copy().equals(object));
      PdfBaseObject content = object.getContent();
      if (content instanceof PdfDictionary) {
        PdfDictionary dict = (PdfDictionary)content;
        byte[] data = dict.getStreamBytes();
        // Prints the stream's decoded length and at most its first 16 bytes in hex.
        if (data != null) System.out.println("% decoded stream: " + data.length + " bytes: " + HexUtils.encode(Arrays.copyOf(data, Math.min(data.length, 16))));
        if (dict.get("Type") != null && dict.get("Type").equalsText("ExtGState")) {
          GraphicsState state = new GraphicsState();
          state.applyExtGState(dict);
          // The LW width is read here and set before createStroke(), whose BasicStroke width is
          // printed next to the two alpha values.
          PdfNumber width = dict.getNumber("LW");
          if (width != null) state.setLineWidth((float)width.getValue());
          System.out.println("% alpha: stroke " + state.getStrokeAlpha() + ", fill " + state.getFillAlpha()
              + "; stroke width " + ((BasicStroke)state.createStroke()).getLineWidth());
        }
      }
      // An array whose first item is a name is taken as a colour space array, such as one starting
      // with /Indexed or /ICCBased.
      if (content instanceof PdfArray && ((PdfArray)content).get(0) instanceof PdfName) {
        PdfArray array = (PdfArray)content;
        // Copies the items into a List, the form resolveColorSpace takes.
        List<PdfObject> items = new ArrayList<PdfObject>();
        for (int i = 0; i < array.size(); i++) items.add(array.get(i));
        GraphicsState state = new GraphicsState();
        state.setFillColorSpace(state.resolveColorSpace(1, items));
        // Four components cover colour spaces of up to four components, such as CMYK. An indexed
        // space takes a palette index, so its first value becomes 1, the second palette entry.
        float[] values = {0.5f, 0.5f, 0.5f, 0.5f};
        if (state.getFillColorSpace().toString().startsWith("Indexed")) values[0] = 1;
        state.setFillColor(values);
        System.out.println("% colour space " + state.getFillColorSpace() + ": " + Arrays.toString(values)
            + " gives " + state.getFillPaint());
      }
    }
  }

  /**
   * Runs a fixed sequence on the card. It signs once before the PIN (expected to be refused),
   * verifies the PIN, signs again and checks that signature with the card's certificate. For a
   * signature-counting card it then signs until refused and enters the PIN again.
   */
  private static void card(byte[] pin, boolean v31Batch) throws CardStatusException, OperationException {
    CardConnection connection = new CardConnection(System.getProperty("card.provider"));
    // DTrustCardV30.create picks the card class from the connection; the V31Batch class is chosen
    // only on request.
    DTrustCardV30 card = v31Batch ? new DTrustCardV31Batch(connection) : DTrustCardV30.create(connection);
    System.out.println("card: " + card.getCardType() + ", token info " + card.getTokenInfo() + ", number " + HexUtils.encode(card.getCardNumber()));
    System.out.println("PIN status: " + Integer.toHexString(card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN)));
    byte[] digestInfo;
    try {
      // A GeneralSecurityException is wrapped so main's catch reports it as "rejected".
      digestInfo = Pkcs1.sha256DigestInfo("example".getBytes(StandardCharsets.US_ASCII));
    } catch (GeneralSecurityException e) {
      throw new OperationException(e.toString());
    }
    // Failures are caught and printed so the run goes on to the PIN.
    try {
      card.sign(digestInfo);
    } catch (CardStatusException | OperationException e) {
      System.out.println("signing before the PIN: " + e.getMessage());
    }
    card.verifyPin(pin);
    System.out.println("PIN status after the PIN: " + Integer.toHexString(card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN)));
    // The same DigestInfo is signed after the PIN.
    byte[] signature = card.sign(digestInfo);
    try {
      Signature check = Signature.getInstance("SHA256withRSA");
      // The signature is over a SHA-256 DigestInfo of "example". SHA256withRSA over the same
      // bytes, with the public key from the card's DER certificate, therefore verifies it.
      check.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(card.readCertificate())));
      check.update("example".getBytes(StandardCharsets.US_ASCII));
      System.out.println("signature of " + signature.length + " bytes verifies with the card's key: " + check.verify(signature));
    } catch (GeneralSecurityException e) {
      throw new OperationException(e.toString());
    }
    if (card instanceof SignatureCountingCard) {
      System.out.println("signatures left: " + ((SignatureCountingCard)card).getSignaturesLeft());
      try {
        // At most 100 further signatures; the loop normally ends when the card throws
        // OperationException. The line printed then shows 100 minus the signatures left.
        for (int i = 0; i < 100; i++) card.sign(digestInfo);
      } catch (OperationException e) {
        System.out.println("refused after " + (100 - ((SignatureCountingCard)card).getSignaturesLeft()) + " signatures: " + e.getMessage());
      }
      // The batch card gets the PIN and then resetSecurityStatus(); the other card only gets the
      // PIN again. Each branch prints the remaining count afterwards.
      if (v31Batch) {
        card.verifyPin(pin);
        card.resetSecurityStatus();
        System.out.println("after resetSecurityStatus(): signatures left " + ((SignatureCountingCard)card).getSignaturesLeft() + ", PIN status " + Integer.toHexString(card.getPinStatus(CardIds.PinReference.SIGNATURE_PIN)));
      } else {
        card.verifyPin(pin);
        System.out.println("after the PIN again: signatures left " + ((SignatureCountingCard)card).getSignaturesLeft());
      }
    }
  }

  /**
   * Writes the object with a fresh WriteContext. ISO-8859-1 maps each byte to one char, so stream
   * bytes show one to one.
   */
  private static String written(PdfObject object) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    object.writeTo(out, new WriteContext());
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  /**
   * Validates the chain of a DER certificate against CA data loaded from a folder and prints the
   * result code and everything the validator collects.
   */
  private static void chain(String[] args) throws IOException, ParseException {
    CaCertificateStore store = CaCertificateStore.load(new File(args[1]));
    X509Certificate cert = new X509Certificate(Files.readAllBytes(Path.of(args[2])));
    // the CA data's own entry of the certificate carries its flags
    X509Certificate[] known = store.find(new CertSelector(cert.getIssuer(), cert.getSerialNumber().toByteArray()));
    // If the store holds a certificate with the same issuer and serial, its first match replaces
    // the file's copy, so the flags kept in the CA data apply.
    if (known != null) cert = known[0];
    // Options are everything after the certificate argument.
    List<String> options = Arrays.asList(args).subList(3, args.length);
    // Only a first option shaped like yyyy-MM-dd is taken as the date; a date given after
    // "qualified" is not read, and now is used. SimpleDateFormat is lenient by default, so an
    // out-of-range month rolls into the next year.
    Date testDate = options.isEmpty() || !options.get(0).matches("\\d{4}-\\d\\d-\\d\\d") ? new Date()
        : new SimpleDateFormat("yyyy-MM-dd").parse(options.get(0));

    Vector<String> messages = new Vector<String>();
    Vector<String> infos = new Vector<String>();
    Vector<CertificateBase> chain = new Vector<CertificateBase>();
    Vector<ValidationEvent> events = new Vector<ValidationEvent>();
    // "qualified" and "securedevice" count wherever they appear among the options. The validator
    // fills the four vectors, which are printed below along with the code.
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
