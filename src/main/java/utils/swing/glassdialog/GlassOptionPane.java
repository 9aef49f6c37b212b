/*
 * Shows message, confirm, input, option and file-chooser dialogs inside a RootPaneContainer
 * through static helpers. Message and confirm helpers wrap a JOptionPane in a GlassOptionPane,
 * which swaps GlassDialog's internal frame for the one JOptionPane.createInternalFrame builds
 * around the pane. After setVisible, they read the pane's value to learn which button was chosen.
 * The input, option and file helpers delegate to GlassInputDialog, GlassOptionDialog and
 * GlassFileDialog and read their results after construction. internalFrameClosing is the link
 * back: it hides this dialog when the pane's frame begins to close.
 */
package utils.swing.glassdialog;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import utils.swing.customlaf.QuaneVikLiquidLnfFrame;

public class GlassOptionPane extends GlassDialog implements InternalFrameListener{

	/**
	 * The frame GlassDialog made is removed from desktopPane and replaced by one wrapping
	 * optionPane, so the pane's buttons drive the frame. Bounds and this listener are set on the
	 * new frame before it is made visible.
	 */
	public GlassOptionPane(RootPaneContainer root, JOptionPane optionPane, String title){
		super(root, 0, 0, true, true, false);
		desktopPane.remove(internalFrame);
		internalFrame = optionPane.createInternalFrame(desktopPane, title);
		updateBoundsForCenteredOnScreen();
		internalFrame.addInternalFrameListener(this);
		try {
			internalFrame.setSelected(true);
		} catch (Exception ex){} // can throw ex ignore
		internalFrame.setVisible(true);
		
		// With no frame icon and no close box, the user dismisses the frame through the pane's
		// option buttons.
		internalFrame.setOpaque(false);
		internalFrame.setFrameIcon(null);
		internalFrame.setClosable(false);
	}

	/**
	 * Because an options array is given, JOptionPane shows those strings as the buttons rather
	 * than Yes and No, so only the OK button appears.
	 */
	public static void showMessageDialog(RootPaneContainer rootp, Object message, String title){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,null,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}

	public static void showMessageDialog(RootPaneContainer rootp, Object message, String title, Icon icon){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}
	
	public static void showMessageDialog(RootPaneContainer rootp, Object message, String title, Icon icon, String[] options){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,options);
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}
	
	/**
	 * toSet[0] receives the dialog before setVisible is called. The array must therefore be
	 * non-null with at least one slot, or this line throws.
	 */
	public static void showMessageDialog(RootPaneContainer rootp, Object message, String title, Icon icon, String[] options, GlassOptionPane[] toSet){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,options);
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		toSet[0] = op;
		op.setVisible(true);
	}

	/**
	 * Same single-OK layout as showMessageDialog, but ERROR_MESSAGE selects the look-and-feel's
	 * error icon when icon is null.
	 */
	public static void showErrorDialog(RootPaneContainer rootp, Object message, String title){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.ERROR_MESSAGE,JOptionPane.YES_NO_OPTION,null,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}

	public static void showErrorDialog(RootPaneContainer rootp, Object message, String title, Icon icon){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.ERROR_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}

	public static void showInformationDialog(RootPaneContainer rootp, Object message, String title){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.INFORMATION_MESSAGE,JOptionPane.YES_NO_OPTION,null,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}

	public static void showInformationDialog(RootPaneContainer rootp, Object message, String title, Icon icon){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.INFORMATION_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}
	
	/**
	 * Returns the option the user pressed, as taken from pane.getValue(). Any Throwable while
	 * reading it is turned into null.
	 */
	public static Object showInformationDialog(RootPaneContainer rootp, Object message, String title, Icon icon, String[] options){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.INFORMATION_MESSAGE,JOptionPane.YES_NO_OPTION,icon,options);
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
		try {
			return pane.getValue();
		} catch (Throwable t){
			return null;
		}
	}

	public static void showWarningDialog(RootPaneContainer rootp, Object message, String title){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.WARNING_MESSAGE,JOptionPane.YES_NO_OPTION,null,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}

	public static void showWarningDialog(RootPaneContainer rootp, Object message, String title, Icon icon){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.WARNING_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{UIManager.getString("OptionPane.okButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp,pane,title);
		op.setVisible(true);
	}
	
	/**
	 * GlassInputDialog shows itself in its constructor. The result is the typed text, or null
	 * unless OK or Enter was used.
	 */
	public static String showInputDialog(RootPaneContainer rootp, String message, String title, String okstring, String defaultstr){
		GlassInputDialog dialog = new GlassInputDialog(rootp,title,message,null,okstring,defaultstr);
		return dialog.getInput();
	}
	
	public static String showInputDialog(RootPaneContainer rootp, String message, String title, Icon icon, String okstring, String defaultstr){
		GlassInputDialog dialog = new GlassInputDialog(rootp,title,message,icon,okstring,defaultstr);
		return dialog.getInput();
	}
	
	/**
	 * Returns the chosen index, or -1 on Cancel, on Escape, or when nothing is selected.
	 */
	public static int showOptionDialog(RootPaneContainer rootp, String message, String title, String[] options, int option){
		GlassOptionDialog dialog = new GlassOptionDialog(rootp,title,message,null,options,option);
		return dialog.getOption();
	}
	
	public static int showOptionDialog(RootPaneContainer rootp, String message, String title, Icon icon, String[] options, int option){
		GlassOptionDialog dialog = new GlassOptionDialog(rootp,title,message,icon,options,option);
		return dialog.getOption();
	}
	
	/**
	 * Returns null unless GlassFileDialog reports an approved choice. Otherwise the file comes
	 * from the caller's own chooser.
	 */
	public static File showFileChooser(RootPaneContainer rootp, String title, JFileChooser jfc){
		GlassFileDialog gd = new GlassFileDialog(rootp, title, jfc);
		if (!gd.selectedOK())
			return null;
		return jfc.getSelectedFile();
	}

	/**
	 * Returns true only when the chosen value equals the Yes text, ignoring case. A null value,
	 * such as a frame closed without a choice, gives false. This uses a plain JOptionPane, so long
	 * messages are not wrapped at 80 characters.
	 */
	public static boolean showConfirmDialog(RootPaneContainer rootp, String message, String title, Icon icon){
		JOptionPane pane = new JOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{UIManager.getString("OptionPane.yesButtonText"),UIManager.getString("OptionPane.noButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp, pane, title);
		op.setVisible(true);
		if (pane.getValue() != null && UIManager.getString("OptionPane.yesButtonText").equalsIgnoreCase((String)pane.getValue()))
			return true;
		return false;
	}

	/**
	 * For example, okText "Delete" matches a chosen value of "delete", giving true, while Cancel
	 * gives false.
	 */
	public static boolean showConfirmDialog(RootPaneContainer rootp, Object message, String title, Icon icon, String okText){
		JOptionPane pane = new JOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{okText,UIManager.getString("OptionPane.cancelButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp, pane, title);
		op.setVisible(true);
		if (pane.getValue() != null && okText.equalsIgnoreCase((String)pane.getValue()))
			return true;
		return false;
	}

	/**
	 * Same test as the okText showConfirmDialog, but the narrow pane wraps long string messages.
	 */
	public static boolean showNarrowConfirmDialog(RootPaneContainer rootp, Object message, String title, Icon icon, String okText){
		NarrowOptionPane pane = new NarrowOptionPane(message,JOptionPane.PLAIN_MESSAGE,JOptionPane.YES_NO_OPTION,icon,new String[]{okText,UIManager.getString("OptionPane.cancelButtonText")});
		GlassOptionPane op = new GlassOptionPane(rootp, pane, title);
		op.setVisible(true);
		if (pane.getValue() != null && okText.equalsIgnoreCase((String)pane.getValue()))
			return true;
		return false;
	}

	/**
	 * JOptionPane's UI breaks string messages into lines no longer than
	 * getMaxCharactersPerLineCount. The default is effectively unlimited, and this subclass caps
	 * it at 80.
	 */
	public static class NarrowOptionPane extends JOptionPane{
		int maxCharactersPerLineCount;
		public NarrowOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options){
			super(message,messageType,optionType,icon,options);
		}

		public int getMaxCharactersPerLineCount(){
			return 80;
		}
	}
	
	public void internalFrameActivated(InternalFrameEvent event){}
	
	public void internalFrameClosed(InternalFrameEvent event){}
	
	/**
	 * The pane's internal frame starting to close also hides this GlassDialog, which ends
	 * setVisible's showing of it.
	 */
	public void internalFrameClosing(InternalFrameEvent event){
		setVisible(false);
	}
	
	public void internalFrameDeactivated(InternalFrameEvent event){}
	
	public void internalFrameDeiconified(InternalFrameEvent event){}
	
	public void internalFrameIconified(InternalFrameEvent event){}
	
	public void internalFrameOpened(InternalFrameEvent event){}
	
	/**
	 * Opens a 640x480 frame, shows one Yes/No confirm over it, and then prints once
	 * showConfirmDialog returns.
	 */
	public static void main(String[] args) throws Exception{
		JFrame frame = new QuaneVikLiquidLnfFrame();
		frame.setBounds(0,0,640,480);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		showConfirmDialog(frame,"1","1",null);
		System.out.println("Finished");
	}
}
