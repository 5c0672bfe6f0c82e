package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * A window that shows an HTML report.
 */
public class ReportFrame extends JDialog {
    /**
     * @param scrollBarPolicy bit 1: scroll bars as needed (else none), bit 2: lines wrapped at the window's width
     */
    public ReportFrame(Frame owner, String title, ReportContent report, int scrollBarPolicy) {
        super(owner, title);
        build(report, scrollBarPolicy);
    }

    public ReportFrame(Dialog owner, String title, ReportContent report, int scrollBarPolicy) {
        super(owner, title);
        build(report, scrollBarPolicy);
    }

    private void build(ReportContent report, int scrollBarPolicy) {
        setTitle(getTitle() + " - " + UrlNames.toDisplayName(report.getFileName()));
        boolean wrapped = (scrollBarPolicy & 2) != 0;
        JEditorPane pane = new JEditorPane("text/html", report.getText()) {
            public boolean getScrollableTracksViewportWidth() {
                return wrapped;
            }
        };
        pane.setEditable(false);
        boolean scrollable = (scrollBarPolicy & 1) != 0;
        add(new JScrollPane(pane, scrollable ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                scrollable ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        setPreferredSize(new Dimension(700, 500));
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * @param wait <code>true</code>: showing the window waits until it is closed
     */
    public void setWaitForClose(boolean wait) {
        setModalityType(wait ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    }
}
