package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The indirect objects of a PDF file by number, through which references are resolved. The
 * objects are found by their "number generation obj" headers, so a later revision of an object
 * replaces an earlier one; each is parsed when it is first asked for.
 */
public class ObjectStore {
    private static final Pattern OBJECT_START = Pattern.compile("(?<![0-9])([0-9]+)\\s+[0-9]+\\s+obj\\b");

    private final PdfReader reader;
    private final HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>();
    private final HashMap<Integer, PdfBaseObject> objects = new HashMap<Integer, PdfBaseObject>();

    public ObjectStore(PdfReader reader) {
        this.reader = reader;
        Matcher m = OBJECT_START.matcher(new String(reader.getBytes(0, reader.length()), StandardCharsets.ISO_8859_1));
        while (m.find()) {
            offsets.put(Integer.valueOf(m.group(1)), m.start());
        }
    }

    /**
     * @return the numbers of the objects in the file, in ascending order.
     */
    public List<Integer> getObjectNumbers() {
        List<Integer> numbers = new ArrayList<Integer>(offsets.keySet());
        Collections.sort(numbers);
        return numbers;
    }

    /**
     * @return the content of the object, <code>null</code> if there is none or it cannot be read.
     */
    public PdfBaseObject get(int number) {
        if (!objects.containsKey(number) && offsets.containsKey(number)) {
            int position = reader.getPosition();
            reader.seek(offsets.get(number));
            try {
                objects.put(number, IndirectObject.parseIndirectObject(reader, this, true).getContent());
            } catch (ParseException e) {
                Log.warn("Cannot read PDF object " + number + ": " + e.getMessage());
                objects.put(number, null);
            } finally {
                reader.seek(position);
            }
        }
        return objects.get(number);
    }
}
