/*
 * Abstract supplier of the borders, colors and icons of a Swing style; subclasses fill in the
 * getters, and the one concrete method builds a spacer panel that uses the inner border color.
 */
package utils.swing;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class SwingStyleInterface {
    
    public abstract Border getBorder();
    
    public abstract Color getInnerBorderColor();
    
    public abstract Color getBorderColor();
    
    public abstract Color getExampleTextColor();
    
    public abstract ImageIcon getImageIcon(String file);
    
    public abstract ImageIcon getDisabledImageIcon(String file);
    
    
    public JPanel getPaddyPannel(boolean useBGColor) {
        JPanel result = new JPanel();
        if (useBGColor) result.setBackground(getInnerBorderColor());
        return result;
    }
}
