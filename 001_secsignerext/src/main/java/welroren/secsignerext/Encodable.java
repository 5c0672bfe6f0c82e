package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value that has a DER encoding.
 */
public interface Encodable {
  byte[] getEncoded();

  void encode(OutputStream out) throws IOException;
}
