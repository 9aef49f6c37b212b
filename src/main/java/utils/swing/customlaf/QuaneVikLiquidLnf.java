/*
 * Builds a custom Swing look and feel on top of Liquid. During install, initClassDefaults maps
 * most component UIs to this package's SH classes and keeps the defaults table.
 * initComponentDefaults then adjusts margins, borders, fonts and per-OS key bindings on that same
 * table. It also reaches into Liquid's static skin fields by reflection so that buttons and menus
 * use replacement skins. The static helpers give other code the cached default font, grayed images
 * and Liquid's global flags.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.LiquidLookAndFeel;
import com.birosoft.liquid.LiquidMenuItemUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

import utils.ostools.OS;
import utils.swing.IconLoader;
import utils.swing.seaglass.MacKeybindings;

public class QuaneVikLiquidLnf extends LiquidLookAndFeel {
  
  /**
   * Filled lazily by getDefaultFont and then kept for the life of the class.
   */
  private static Font DEFAULT_JLABEL_FONT = null;
  public static Font getDefaultFont()
  {
    // On the first call a new JLabel is created, so the font comes from whichever look and feel is
    // active at that moment.
    if (DEFAULT_JLABEL_FONT == null)
    {
      DEFAULT_JLABEL_FONT = new JLabel().getFont();
      System.out.println("[QuaneVikLiquidLnf] Default font is "+DEFAULT_JLABEL_FONT);
    }
    return DEFAULT_JLABEL_FONT;
  }
  
  public static Image createDisabledImage(Image image){
     
      // The image is filtered through IconLoader.LIGHT_GRAY_FILTER instead of being copied pixel
      // by pixel.
      ImageProducer prod = new FilteredImageSource(image.getSource(),IconLoader.LIGHT_GRAY_FILTER);
      Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
      return grayImage;
  }

@Override
public Icon getDisabledIcon(JComponent component, Icon icon)
{
  // Only ImageIcon has an Image to filter; for any other Icon this returns null.
  if (icon instanceof ImageIcon)
  {
    Image im = createDisabledImage(((ImageIcon)icon).getImage());
    return new ImageIcon(im);
  }
  return null;
}

  protected void initClassDefaults(UIDefaults table) {
     // The table is saved before super runs because initComponentDefaults installs key bindings
     // into uiDefaults rather than into its own parameter. Swing fills class defaults first, so
     // both refer to the same table.
     uiDefaults = table;
  	super.initClassDefaults(table);

  	// replace these.
  	table.put("TabbedPaneUI", "utils.swing.customlaf.SHTabbedPaneUI");
  	 table.put("ScrollBarUI", "utils.swing.customlaf.SHScrollBarUI");
  	table.put("CheckBoxUI", "utils.swing.customlaf.SHCheckBoxUI");
  	table.put("ButtonUI", "utils.swing.customlaf.SHButtonUI");
  	// Removes any CheckBoxMenuItemUI mapping that super just put, so the table has no entry for
  	// that key.
  	table.remove("CheckBoxMenuItemUI");
  	
	table.put("ToggleButtonUI", "utils.swing.customlaf.SHToggleButtonUI");

	table.put("TableHeaderUI", "utils.swing.customlaf.SHTableHeaderUI");
	table.put("InternalFrameUI", "utils.swing.customlaf.SHInternalFrameUI");
	table.put("RadioButtonUI", "utils.swing.customlaf.SHRadioButtonUI");
	table.put("MenuBarUI", "utils.swing.customlaf.SHMenuBarUI");
	table.put("SplitPaneUI", "utils.swing.customlaf.SHSplitPaneUI");
	table.put("MenuItemUI", "utils.swing.customlaf.SHMenuItemUI");
	table.put("ComboBoxUI", "utils.swing.customlaf.SHComboBoxUI");
	table.put("SliderUI", "utils.swing.customlaf.SHSliderUI");
	table.put("SeparatorUI", "utils.swing.customlaf.SHSeparatorUI");
	table.put("ListUI", "utils.swing.customlaf.SHListUI");
	
  }
  private InsetsUIResource getButtonMargin()
  {
    // A new UIResource is returned on each call, so Swing can replace it when the look and feel
    // changes. The result is 4 px of padding above and below the text and 12 px on each side.
    return new InsetsUIResource(4,12,4,12); //top,left,bottom,right
  }
  protected void initComponentDefaults(UIDefaults table) {
    // The image cache is installed before super, so the Liquid defaults that super builds can use
    // it.
    SHImageCache.installAsDefaultCache();
    
	
    try
    {
      super.initComponentDefaults(table);
    }
    catch (Exception e)
    {
      // A failure in the Liquid defaults is only printed, and the overrides below are still
      // applied.
      e.printStackTrace();
    }
   table.put("Button.margin",getButtonMargin());
   table.put("ToggleButton.margin",getButtonMargin());
   
	setMenuItemImages(table);
	// Exactly one key-binding set is installed: Windows, Mac, or the GTK set for every other OS.
	if (OS.isWindows())
	{
	  installWindowsKeyBindings(uiDefaults);	    
	}
	else if (OS.isMacOS())
	{
	  MacKeybindings.installKeybindings(uiDefaults);
	}
	else
	{
	  installLinuxKeyBindings(uiDefaults);
	}
	
  try
  {
  	setToolbarFlattedButtons(false);
  	
  	setPanelTransparency(false);
  	
  	setStipples(false);
  	
  	setLiquidDecorations(false, "panther");
      	
    
  	//Hack to make sure static method is called
  	LiquidButtonUI xx = new LiquidButtonUI();
  	try
  	{
  	  // These getters are called first so that the static skins exist before the reflection below
  	  // reads skinToolbar.
  	  xx.getSkinButton();
  	  xx.getSkinToolbar();

  	  // Buttons use the toolbar skin as well
  	  Class liquidbuttonUI = Class.forName("com.birosoft.liquid.LiquidButtonUI");
  	  Field skinToolbar = liquidbuttonUI.getDeclaredField("skinToolbar");
  	  Field skinButton = liquidbuttonUI.getDeclaredField("skinButton");
  	  skinToolbar.setAccessible(true);
  	  skinButton.setAccessible(true);
  	  // Both fields are static, so null is passed as the target object, and skinButton then points
  	  // at the same Skin object as skinToolbar.
  	  skinButton.set(null,skinToolbar.get(null));
  	}
  	catch (Throwable t)
  	{
  	  t.printStackTrace();
  	}
  	
  }
  catch (Exception e)
  {
  	e.printStackTrace();
  }
  	
		table.put("TextField.border", new SHTextFieldBorder());
		table.put("TextArea.border", BorderFactory.createEmptyBorder(1,1,1,1));
		
		table.put("ScrollPane.border", new SHTextFieldBorder(new Insets(1,1,1,1)));
		// These copies must run after super, because they read the values that super stored for
		// TextField.
		table.put("TextArea.background", table.get("TextField.background"));
		table.put("PasswordField.background", table.get("TextField.background"));
		
		table.put("TextArea.font",table.get("TextField.font"));
		table.put("PasswordField.border", new SHTextFieldBorder());

		table.put("List.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1,1,1,1));
		table.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder(1,1,1,1));
	
		table.put("InternalFrame.paletteTitleHeight", new Integer(18));
		table.put("InternalFrame.frameTitleHeight", new Integer(22));
		// Title fonts are derived from the cached default font with a fixed style and size.
		table.put("InternalFrame.paletteTitleFont", getFont(Font.PLAIN, 12));
		table.put("InternalFrame.titleFont", getFont(Font.PLAIN, 13));
		table.put("InternalFrame.pantherTitleFont", getFont(Font.PLAIN, 13));
		
		// These go into UIManager's developer defaults rather than this table, so they take
		// priority over the look-and-feel values.
		UIManager.put("OptionPane.yesButtonMnemonic", "0");
		UIManager.put("OptionPane.noButtonMnemonic", "0");
		UIManager.put("OptionPane.okButtonMnemonic", "0");
		UIManager.put("OptionPane.cancelButtonMnemonic", "0");
}
  protected Font getFont(int type, int sizee) {
    // Only the style and size of the cached JLabel font change. For example, getFont(Font.PLAIN,
    // 13) gives the same family, plain, at 13 points.
    return QuaneVikLiquidLnf.getDefaultFont().deriveFont(type, sizee);
  }
  
	private void installWindowsKeyBindings(UIDefaults uiDefaults) {
	try {
	    // Reflection on an internal JDK class: if the class or method is missing, the error is
	    // swallowed and the table keeps its bindings.
	    Class windowsKeyBindingsClass = Class.forName("sun.swing.plaf.WindowsKeybindings");
	    Method installWindowsKeybindings = windowsKeyBindingsClass.getMethod("installKeybindings", new Class[]{
	            UIDefaults.class});
	    installWindowsKeybindings.invoke(null, new Object[]{uiDefaults});
	} catch (Throwable e) {
	}

	}
	private void installLinuxKeyBindings(UIDefaults uiDefaults) {
        try {
            // Same pattern as the Windows installer, using the GTK key-binding class; any failure
            // is ignored.
            Class gtkKeyBindingsClass = Class.forName("sun.swing.plaf.GTKKeybindings");
            Method installGtkKeybindings = gtkKeyBindingsClass.getMethod("installKeybindings", new Class[]{
                    UIDefaults.class});
            installGtkKeybindings.invoke(null, new Object[]{uiDefaults});
        } catch (Throwable e) {
        }

	}
	public void setMenuItemImages(UIDefaults table) {
	  table.put("RadioButtonMenuItem.checkIcon", loadIcon("images/menuradio.png",this));
	  table.put("RadioButtonMenuItem.checkedIcon", loadIcon("images/menuradio_down.png",this));

	  setMenuUI();
	}
  public void setMenuUI() {
    try
    {
  	  // topSkin is a private static field of LiquidMenuItemUI. Replacing it changes the top skin
  	  // for every menu item, and any reflection failure is silently ignored.
  	  Field topskin = LiquidMenuItemUI.class.getDeclaredField("topSkin");
  	  topskin.setAccessible(true);
  	  topskin.set(null, new Skin("images/menu_top.png", 3, 4, 10, 4, 11));
    }
    catch (Throwable t){}
  }
	public static boolean areStipplesUsed()
	{
		return LiquidLookAndFeel.areStipplesUsed();
	}
	
	public static boolean getPanelTransparecy() {
		// Returns the static flag inherited from LiquidLookAndFeel, which initComponentDefaults
		// sets to false.
		return panelTransparency;
	}
	public static boolean getToolbarButtonsFocusable() {
		return toolbarButtonsFocusable;
	}

}
