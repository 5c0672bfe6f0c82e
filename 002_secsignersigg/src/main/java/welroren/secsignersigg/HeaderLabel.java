package welroren.secsignersigg;

import javax.swing.JLabel;

/**
 * The label of a heading line in a panel.
 */
public class HeaderLabel extends JLabel {
}
