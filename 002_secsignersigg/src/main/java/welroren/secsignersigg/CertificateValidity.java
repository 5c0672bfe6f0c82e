package welroren.secsignersigg;

import java.util.Date;

/**
 * Whether the signer certificate was valid at the signing time: state 0 valid (date: its end),
 * 1 revoked (alternate date: the revocation), 2 not valid at that time (date: its end).
 */
public class CertificateValidity {
    private final int state;
    private final Date date;
    private final Date alternateDate;

    public CertificateValidity(int state, Date date, Date alternateDate) {
        this.state = state;
        this.date = date;
        this.alternateDate = alternateDate;
    }

    public int getState() {
        return state;
    }

    public Date getDate() {
        return date;
    }

    public Date getAlternateDate() {
        return alternateDate;
    }
}
