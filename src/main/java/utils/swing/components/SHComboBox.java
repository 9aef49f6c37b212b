/*
 * Non-focusable combo box whose renderer draws any item whose text equals SEPARATOR as a
 * horizontal separator and can put an icon before each popup row. Icons come from an IconInterface
 * set after construction and are looked up by row index. Both constructors run the same setup,
 * which passes the box to JComboBoxFixer and installs the renderer.
 */
package utils.swing.components;

import com.birosoft.liquid.LiquidComboBoxUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import utils.swing.JComboBoxFixer;

public class SHComboBox extends JComboBox {
    /**
     * Compared with each item's toString, so a plain string with this text also renders as a
     * separator.
     */
    public static String SEPARATOR = "SEPARATOR";
    private ComboBoxRenderer renderer;
    
    
    public SHComboBox() {
        super();
        initUI();
    }
    
    public SHComboBox(Object[] elements) {
        super(elements);
        initUI();
    }
    
    public void setIconInterface(IconInterface iconInterface) {
        renderer.setIconInterface(iconInterface);
    }
    
    private void initUI() {
        setFocusable(false);
        
        JComboBoxFixer.fix(this);
        
        renderer = new ComboBoxRenderer(this);
        setRenderer(renderer);
    }
    
    /**
     * Liquid combo box UI whose popup is opaque and repaints itself when a mouse movement changes
     * the highlighted row.
     */
    static class AdjustedLiquidComboBoxUI extends LiquidComboBoxUI {
        
        private SHComboBox shComboBox;
        
        public AdjustedLiquidComboBoxUI(SHComboBox box, SHComboBox shComboBox) {
            this.shComboBox = shComboBox;
        }
        
        protected ComboPopup createPopup() {
            BasicComboPopup basicComboPopup = new BasicComboPopup(shComboBox) {
                protected void configurePopup() {
                    super.configurePopup();
                    setOpaque(true);
                }
                
                protected void updateListBoxSelectionForEvent(MouseEvent anEvent, boolean shouldScroll) {
                    int old = list.getSelectedIndex();
                    super.updateListBoxSelectionForEvent(anEvent, shouldScroll);
                    // In BasicComboPopup the list sits in a viewport inside a scroll pane inside
                    // the popup, so three getParent calls reach the popup itself.
                    if (list.getSelectedIndex() != old) list.getParent().getParent().getParent().repaint();
                }
            };
            return basicComboPopup;
        }
    };
    
    /**
     * One label instance is reused for every cell, so each call resets its colors, font, text and
     * icon before returning it.
     */
    static class ComboBoxRenderer extends JLabel implements ListCellRenderer {
        private JSeparator separator;
        
        private IconInterface iconInterface;
        
        public ComboBoxRenderer(SHComboBox box) {
            super();
            iconInterface = null;
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            separator = new JSeparator(JSeparator.HORIZONTAL);
            
            // A width of 0 keeps separator rows from widening the list, and the height of 10 gives
            // them a fixed height.
            separator.setPreferredSize(new Dimension(0, 10));
        }
        
        public void setIconInterface(IconInterface iconInterface) {
            this.iconInterface = iconInterface;
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A null item renders as empty text.
            String sValue = (value == null) ? "" : value.toString();
            if (SHComboBox.SEPARATOR.equals(sValue)) return separator;
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            setFont(list.getFont());
            setText(sValue);
            
            // Cleared first, because the reused label would otherwise keep the icon of the row
            // rendered before it.
            setIcon(null);
            
            if ( iconInterface != null ) {
                // Swing passes index -1 when it paints the selected value in the closed box, so
                // icons appear only on popup rows.
                if ( index >= 0 ) {
                    ImageIcon icon = iconInterface.getIconFor(index);
                    if ( icon != null ) {
                        setIcon(icon);
                    }
                }
            }
    
            return this;
        }
    }
    
    public static interface IconInterface {
        public ImageIcon getIconFor(int index);
    }
}
