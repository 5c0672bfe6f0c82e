/*
 * Builds the text form of an X.500 name once, at construction, and compares names by that text
 * without regard to case. Pairs are appended in encoded order, RDN by RDN, with known types
 * shortened, and the last CN seen is kept as the display name.
 */
package welroren.secsignerext;

/**
 * An X.500 name: a SEQUENCE of SETs of (type, value) pairs, printed as "C=DE, O=..., CN=...".
 */
public class DistinguishedName {
  private static final String[][] SHORT_NAMES = {
    {"2.5.4.3", "CN"}, {"2.5.4.4", "SURNAME"}, {"2.5.4.5", "SERIALNUMBER"}, {"2.5.4.6", "C"},
    {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}, {"2.5.4.10", "O"}, {"2.5.4.11", "OU"}, {"2.5.4.42", "GIVENNAME"},
    {"1.2.840.113549.1.9.1", "E"}};

  private final String name;
  private String commonName;

  public DistinguishedName(Asn1Sequence seq) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < seq.size(); i++) {
      Asn1Sequence rdn = (Asn1Sequence)seq.get(i);
      for (int j = 0; j < rdn.size(); j++) {
        Asn1Sequence pair = (Asn1Sequence)rdn.get(j);
        String type = ((Asn1ObjectIdentifier)pair.get(0)).getId();
        // The value is decoded with the charset that matches its string tag, as getText chooses
        // it.
        String value = pair.get(1).getText();
        for (String[] known : SHORT_NAMES) {
          if (known[0].equals(type)) type = known[1];
        }
        // If the name has several CN attributes, the last one read becomes the display name.
        if (type.equals("CN")) commonName = value;
        if (b.length() > 0) b.append(", ");
        b.append(type).append('=').append(value);
      }
    }
    name = b.toString();
  }

  public String getName() {
    return name;
  }

  /**
   * @return the common name, or the whole name if there is none.
   */
  public String getDisplayName() {
    return commonName != null ? commonName : name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DistinguishedName && name.equalsIgnoreCase(((DistinguishedName)o).name);
  }

  @Override
  public int hashCode() {
    // Hashes the lower-cased text so that the hash agrees with the case-insensitive equals.
    return name.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

  public String toIndentedString(String indent, boolean isAlNum) {
    return (isAlNum ? indent : "") + name;
  }
}
