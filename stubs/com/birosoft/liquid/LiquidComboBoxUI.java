package com.birosoft.liquid;

import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Part of the Liquid look-and-feel stand-in (see LiquidLookAndFeel): the combo box is drawn as in
 * Metal; subclasses replace its popup through createPopup().
 */
public class LiquidComboBoxUI extends MetalComboBoxUI {
}
