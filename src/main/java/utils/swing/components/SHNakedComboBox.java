/*
 * Combo box that sets its NAKED client property to YES for look and feel code that checks it.
 */
package utils.swing.components;

import javax.swing.JComboBox;

public class SHNakedComboBox extends JComboBox {
    
    public SHNakedComboBox(String[] strings) {
        super(strings);
        putClientProperty("NAKED", "YES");
    }

    public SHNakedComboBox(Object[] objects) {
        super(objects);
        putClientProperty("NAKED", "YES");
    }
}
