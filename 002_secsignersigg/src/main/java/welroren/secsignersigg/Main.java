package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import welroren.secsignerext.X509Certificate;

/**
 * Starts the program: reads the settings and the CA data, builds the model of the files given and
 * opens the verification dialog (for signing: the signing dialog at its token panel).
 * <ul>
 * <li><code>&lt;signed file&gt; ...</code>: signed PDF documents and CMS signatures (DER); a
 * detached signature <code>X.p7s</code> is checked against the document <code>X</code> beside it,
 * a signature without such a document must hold its content</li>
 * <li><code>verifyCertificate &lt;DER certificate&gt;</code>: checks one certificate</li>
 * <li><code>rawSignature &lt;CMS file&gt;</code>: a signature without its document</li>
 * <li><code>plainSignature &lt;file&gt;</code>: a signature value alone</li>
 * <li><code>sign &lt;file&gt;</code>: signs the document with the card</li>
 * </ul>
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: <signed file> ... | verifyCertificate <certificate> ... | rawSignature <file> | plainSignature <file> | sign <file>");
            System.exit(2);
        }
        AppController controller = new AppController(AppSettings.load());
        DocumentModel model = createModel(controller, args);
        model.setAutomatic(Boolean.parseBoolean(controller.getSettings().value("ocspAutomatic")));
        model.setCardProvider(controller.getSettings().value("cardProvider"));
        SwingUtilities.invokeLater(() -> (args[0].equals("sign") ? new SigningDialog(null, controller, model)
                : new DialogHost(null, controller, model)).open(args[0].equals("sign") ? "DlgSigner" : "DlgVerify"));
    }

    static DocumentModel createModel(AppController controller, String[] args) throws IOException, ParseException {
        String first = args.length > 1 ? args[1] : null;
        switch (args[0]) {
            case "verifyCertificate":
                X509Certificate[] certificates = new X509Certificate[args.length - 1];
                for (int i = 1; i < args.length; i++) certificates[i - 1] = new X509Certificate(read(args[i]));
                return new SignedDocumentModel(controller.getChainValidator(), first, null, null, certificates);
            case "rawSignature":
                return new SignedDocumentModel(controller.getChainValidator(), first, read(first), null, null);
            case "sign":
                return new SignedDocumentModel(controller.getChainValidator(), List.of(new SignatureRecord(null, null, first, read(first))), false);
            case "plainSignature":
                return new SignedDocumentModel(controller.getChainValidator(), first, null, read(first), null);
            default:
                List<SignatureRecord> records = new ArrayList<SignatureRecord>();
                for (String file : args) records.add(record(file));
                return new SignedDocumentModel(controller.getChainValidator(), records, controller.getSettings().isSaveAll());
        }
    }

    private static SignatureRecord record(String file) throws IOException {
        byte[] data = read(file);
        if (new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            return new SignatureRecord(null, null, file, data);
        }
        String document = file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : null;
        if (document != null && new File(document).isFile()) return new SignatureRecord(file, data, document, read(document));
        return new SignatureRecord(file, data, null, null);
    }

    private static byte[] read(String file) throws IOException {
        return Files.readAllBytes(Path.of(file));
    }
}
