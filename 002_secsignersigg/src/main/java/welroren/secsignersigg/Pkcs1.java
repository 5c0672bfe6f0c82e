package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * PKCS#1 v1.5 encryption blocks.
 */
public class Pkcs1 {
    /**
     * @return the DigestInfo of the SHA-256 hash of the data, as the card signs it.
     */
    public static byte[] sha256DigestInfo(byte[] data) throws GeneralSecurityException {
        return HexUtils.decode("3031300D060960864801650304020105000420"
                + HexUtils.encode(MessageDigest.getInstance("SHA-256").digest(data)));
    }

    /**
     * @return the block 00 || blockType || padding || 00 || data of the given length; the padding
     *         is FF for block type 1, 00 for block type 0.
     * @throws IllegalArgumentException if the data leaves less than 8 padding bytes.
     */
    public static byte[] encodeBlock(byte[] data, int length, byte blockType) {
        if (data.length > length - 11) {
            throw new IllegalArgumentException("Data of " + data.length + " bytes too long for a block of " + length);
        }
        byte[] block = new byte[length];
        block[1] = blockType;
        Arrays.fill(block, 2, length - data.length - 1, blockType == 1 ? (byte) 0xff : 0);
        System.arraycopy(data, 0, block, length - data.length, data.length);
        return block;
    }
}
