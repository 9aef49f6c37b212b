/*
 * Panel framed by a border, by default SHStyle's rounded rectangle, with an optional title above
 * the top edge and an inner padding border. The constructors chain to the three-argument one and
 * fill in SHStyle defaults for whatever is not given. setEnabled greys the title, and
 * setBorderText replaces the whole border.
 */
package utils.swing.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import utils.swing.customlaf.SHStyle;

public class TitleBorderPanel extends JPanel {
    
    private TitledBorder titleBorder;
    
    public TitleBorderPanel() {
        this(null);
    }
    
    public TitleBorderPanel(final String title) {
        this(title, SHStyle.EMPTYBORDER);
    }
    
    public TitleBorderPanel(final String title, final Border innerPaddingBorder) {
        this(title, innerPaddingBorder, SHStyle.ROUNDRECTBORDER);
    }
    
    public TitleBorderPanel(final String title, final Border innerPaddingBorder, final Border borderToTitle) {
        super();
        if (title != null) {
            titleBorder = BorderFactory.createTitledBorder(borderToTitle, title);
            titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
            setBorder(BorderFactory.createCompoundBorder(titleBorder, innerPaddingBorder));
        } else {
            Border innerBorder = BorderFactory.createCompoundBorder(borderToTitle, innerPaddingBorder);
            this.setBorder(BorderFactory.createCompoundBorder(innerPaddingBorder, innerBorder));
        }
    }
    
    public static JPanel getPaddyPanel(boolean useBGColor) {
        JPanel result = new JPanel();
        if (useBGColor) result.setBackground(SHStyle.BACKGROUND_COLOR);
        return result;
    }
    
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if ( titleBorder != null ) { 
            // The title color follows the enabled state: the look and feel's Label.foreground when
            // enabled, gray when disabled.
            titleBorder.setTitleColor(b ? (Color)UIManager.get("Label.foreground") : Color.GRAY);
        }
    }
    
    public void setBorderText(String t) {
        // The new border always uses the rounded rectangle with 3-pixel padding on each side,
        // replacing whatever frame and padding the constructor set.
        titleBorder = BorderFactory.createTitledBorder(SHStyle.ROUNDRECTBORDER, t);
        titleBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
        setBorder(BorderFactory.createCompoundBorder(titleBorder, BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    }
}
