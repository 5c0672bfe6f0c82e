package welroren.secsignersigg;

import java.util.Date;
import java.util.Vector;

/**
 * The result of one OCSP check: the date checked, the status (0 good, 1 revoked, 2 unknown, -1 not
 * asked yet), the messages and the response.
 */
public class OcspResult {
    private Date date;
    private int status = -1;
    private final Vector<String> messages = new Vector<String>();
    private byte[] response;

    /**
     * Sets the date at which the certificate's status is wanted.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    Date getDate() {
        return date;
    }

    void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public Vector<String> getMessages() {
        return messages;
    }

    void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * @return the DER OCSP response, <code>null</code> if none came.
     */
    public byte[] getResponse() {
        return response;
    }
}
