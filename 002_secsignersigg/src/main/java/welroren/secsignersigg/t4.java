package welroren.secsignersigg;

/**
 * A D-Trust V3.1 card, used like its V3.0 predecessor.
 */
public class t4 extends DTrustCardV30 {
    protected t4(th mpc) throws uf, pu {
        super(mpc);
    }

    @Override
    public String u() {
        return "D-Trust card V3.1";
    }
}
