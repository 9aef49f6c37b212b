/*
 * Provides a JFrame whose class, when loaded, installs the custom Liquid look and feel. A static
 * initializer calls setLnf, and setLnf guards itself with a flag, so the install is tried at most
 * once per class loader. Each constructor also turns on font antialiasing and dynamic layout. main
 * is a manual check that shows a frame before and after a repeated setLnf call.
 */
package utils.swing.customlaf;

import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import utils.swing.SafeLookAndFeel;
import utils.swing.aa.AntiAliasingEnforcer;

public class QuaneVikLiquidLnfFrame extends JFrame
{

  /**
   * Set to true before the install is attempted, so a failed install is never retried.
   */
  static boolean hasBeenSet = false;

  public static QuaneVikLiquidLnfFrame getTestFrame() {
    QuaneVikLiquidLnfFrame frame = new QuaneVikLiquidLnfFrame();
    frame.setSize(500, 500);
    frame.setLocationRelativeTo(null);
    // Closing this frame ends the whole JVM.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    return frame;
  }

  public QuaneVikLiquidLnfFrame()
  {
    super();
    AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
    Object activeSupport = Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported");
    System.out.println("[QuaneVikLiquidLnfFrame] Active layout support is " + activeSupport);
    // Windows are re-laid out continuously while being resized; the value printed above is logged
    // only.
    Toolkit.getDefaultToolkit().setDynamicLayout(true);
  }

  public QuaneVikLiquidLnfFrame(String title)
  {
    super(title);
    AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
    Object activeSupport = Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported");
    System.out.println("[QuaneVikLiquidLnfFrame] Active layout support is " + activeSupport);
    Toolkit.getDefaultToolkit().setDynamicLayout(true);
  }

  static
  {
    // Runs when the class is loaded, so creating any instance of this frame already has the look
    // and feel applied.
    setLnf();
  }

  /**
   * Installs QuaneVikLiquidLnf once, if the Liquid look and feel is available.
   */
  public static void setLnf()
  {
    try
    {
    if (!hasBeenSet)
    {
      hasBeenSet = true;
      Class liquidLnfClass = null;

      try
      {
        liquidLnfClass = Class.forName("com.birosoft.liquid.LiquidLookAndFeel");
      }
      catch (ClassNotFoundException ex)
      {
        System.out.println("[QuaneVikLiquidLnfFrame] Defaulting to standard LNF");
      }

      if (liquidLnfClass != null)
      {
        try
        {
          // Brings up the default look and feel first: while installing, the custom one takes its
          // default font from a new JLabel, which needs a UI.
          UIManager.getLookAndFeel();
          // The class is loaded by name so that, if Liquid is absent, nothing here links against
          // it.
          Class shClass = Class.forName("utils.swing.customlaf.QuaneVikLiquidLnf");
          SafeLookAndFeel.setLookAndFeel((LookAndFeel)shClass.newInstance());
          System.out.println("[QuaneVikLiquidLnfFrame] Set LnF succesfully.");

          UIDefaults defaults = UIManager.getLookAndFeelDefaults();

          // The look and feel loads its resources through this class loader
          defaults.put("ClassLoader", QuaneVikLiquidLnfFrame.class.getClassLoader());
          // UIDefaults resolves UI class names through its "ClassLoader" entry, which lets the SH
          // class names from initClassDefaults be found. It is set both on the look-and-feel table
          // and on the UIManager defaults.
          defaults = UIManager.getDefaults();
          defaults.put("ClassLoader", QuaneVikLiquidLnfFrame.class.getClassLoader());
          System.out.println("[QuaneVikLiquidLnfFrame] Setting the LnF UI ClassLoader done");
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  public static void main(String[] args) throws InterruptedException
  {
    setLnf();
    JFrame jf = new JFrame();
    jf.setSize(200, 200);
    jf.getContentPane().add(new JButton());
    jf.setVisible(true);
    Thread.sleep(2000);
    jf.setVisible(false);
    // This second call does nothing, because hasBeenSet was already true from the first one.
    setLnf();
    jf.setVisible(true);
  }
}
