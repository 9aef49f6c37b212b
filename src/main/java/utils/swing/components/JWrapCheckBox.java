/*
 * Puts a checkbox and a separate label in one panel so that long label text can wrap. Clicks on
 * the label are forwarded to the checkbox, setEnabled acts on both, and selection and item
 * listeners act on the checkbox. The panel returned by getRootComponent is what gets added to a
 * layout.
 */
package utils.swing.components;

import java.awt.GridBagConstraints;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.layout.GbPanel;

public class JWrapCheckBox implements MouseListener {
    private GbPanel rootComponent = new GbPanel();
    private JCheckBox checkBox = new JCheckBox();
    private JLabel label;
    
    public JPanel getRootComponent() {
        return rootComponent;
    }
    
    public JWrapCheckBox(String labelText) { 
        // The text is wrapped in html tags so the label renders it as HTML, which Swing lays out
        // with line wrapping; any markup characters in labelText are interpreted rather than
        // shown.
        label = new JWrapLabel(new StringBuffer("<html>").append(labelText).append("</html>").toString());
        rootComponent.add(checkBox, 0,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        rootComponent.add(label,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH);
        label.addMouseListener(this);
    }
    
    public void setEnabled(boolean b) {
        checkBox.setEnabled(b);
        label.setEnabled(b);
    }
    
    public void addItemListener(ItemListener il) {
        checkBox.addItemListener(il);
    }
    
    public JCheckBox getCheckBoxComponent() {
        return checkBox;
    }
    
    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void setSelected(boolean b) {
        checkBox.setSelected(b);
    }

    public void mouseClicked(MouseEvent e) {
    }
    
    public void mousePressed(MouseEvent e) {
    }
    
    public void mouseReleased(MouseEvent e) {
        // Only a release with a click count of one toggles, so a double click on the label toggles
        // the checkbox once, not twice.
        if ( e.getClickCount() == 1 ) {
            checkBox.doClick();
        }
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseExited(MouseEvent e) {
    }
}
