package utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHButtonUI;

/**
 * Abstract modal dialog. Subclasses supply the fields, the button texts and
 * collectDataAfterOKPressed(). The OK button is enabled only while the field panel reports valid.
 */
public abstract class OKCancelDialog extends JDialog implements AbstractField.ChangeListener,ActionListener,KeyListener {
	
	protected javax.swing.JPanel main = new JPanel();
	protected CUIHorizontalPanel panel;	
	protected JButton bok, bcancel;
	protected CUIField[] fields;
	protected boolean includeCancelOption;
	protected Object userData;
	
	/**
	 * 
	 * @param rootPane The RootPaneContainer that this dialog is floating above
	 * @param w The width of the <code>JDialog</code>
	 * @param h The height of the <code>JDialog</code>
	 * @param title The title
	 * @param includeCancelOption Whether to include the "Cancel" button
	 */
	public OKCancelDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption) {
		this(rootPane, w, h, title, includeCancelOption, null);
	}

	/**
	 * As per constructor without an image icon
	 * @param icon The image to show on the left side of the dialog.
	 */
	public OKCancelDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon) {
		this(rootPane, w, h, title, includeCancelOption, icon, null);
	}

	/**
	 * @param userData A pointer to data that could be useful after the dialog's closed. The <code>okPressed()</code> and 
	 * <code>collectDataAfterOKPressed()</code> methods allow access to this object if it's necessary for successful 
	 * methods / workflow
	 */
	public OKCancelDialog(RootPaneContainer frame, int w, int h, String title, boolean includeCancelOption, ImageIcon icon, Object userData) {
		// There is no owner frame, so placement comes only from setLocationRelativeTo. initUI runs
		// inside this constructor, so subclass overrides it calls (initFields, getDescription,
		// getFieldInsets, button texts) run before the subclass's own field initializers.
		super((Frame)null);
		setSize(w, h);
		// frame must not be null; getRootPane() is called on it.
		setLocationRelativeTo(frame.getRootPane());
		this.includeCancelOption = includeCancelOption;
		this.userData = userData;
		// Modal, so showDialog() blocks its caller until OK or cancel hides the dialog.
		setModal(true);
		initUI(icon);
		setTitle(title);
	}

	
	/**
	 * Display this dialog
	 */
	public void showDialog() {
		setVisible(true);	
	}
	
	/**
	 * @return The description of the dialog
	 */
	protected String getDescription() {
		return null;
	}
	
	/**
	 * @return The margins to use for components. Default is 3 pixels. Override this for larger gaps between components.
	 */
	protected Insets getFieldInsets() {
		return new Insets(3,3,3,3);
	}
	
	public void setDialogIconImage(Image image) {
		SafeDialogIcon.setDialogIcon(this, image);
	}
		
		
	private void initUI(ImageIcon icon) {		
		this.main.setLayout(new BorderLayout());
		// Fields are built before the panel because panel.addAll needs them.
		this.fields = this.initFields();		
		JPanel contentPanel = new JPanel(new BorderLayout());			
		panel = new CUIHorizontalPanel(getFieldInsets(), true);
		panel.getRootComponent().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.addAll(this.fields);
		panel.addChangeListener(this);
		contentPanel.add("Center",panel.getRootComponent());
		String descriptionText = getDescription();		
		if (descriptionText!=null) {
			JWrapLabel label = new JWrapLabel("<HTML>" + descriptionText + "</HMTL>");
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			contentPanel.add("North", label);			
		}
		this.main.add("Center",contentPanel);
		if (icon!=null) {			 
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			iconLabel.setVerticalAlignment(JLabel.TOP);
			this.main.add(BorderLayout.WEST, iconLabel);		
		}		
		bok = new JButton(this.getOKButtonText());
		SHButtonUI.makeButtonBlue(bok);
		if (includeCancelOption) {			
			bcancel = new JButton(this.getCancelButtonText());
			// bcancel stays null when includeCancelOption is false. Every use of it is guarded by
			// that flag.
			bcancel.addActionListener(this);			
		}	
		JPanel buttons = this.initButtonsPanel();		
		this.main.add("South",buttons);		
		this.bok.addActionListener(this);		
		// Initial OK state matches field validity; changed() keeps it in step afterwards.
		this.bok.setEnabled(this.panel.isValid());
		getContentPane().add(main);
	}
	
	private JPanel initButtonsPanel() {
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		if (includeCancelOption) buttons.add(bcancel);
		buttons.add(bok);		
		if (includeCancelOption) SwingUtil.setSizesToWidest(new JComponent[] {bcancel,bok});        	
		return buttons;
	}
	
	protected abstract CUIField[] initFields();
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==this.bok) {
			this.okPressed();
		} else if (includeCancelOption){
			this.cancelPressed();
		}
	}

	public void changed() {
		this.bok.setEnabled(this.panel.isValid());
	}

	public void keyTyped(KeyEvent e) {
	
	}

	public void keyPressed(KeyEvent e) {
	
	}

	public void keyReleased(KeyEvent e) {
		// Enter submits only when valid, matching the disabled OK button. Escape cancels even when
		// no cancel button was included.
		if (e.getKeyCode()==KeyEvent.VK_ENTER && this.panel.isValid()) {
			this.okPressed();
		} else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			this.cancelPressed();
		}
	}

	protected abstract void collectDataAfterOKPressed();
	
	protected abstract String getOKButtonText();
	
	protected abstract String getCancelButtonText();

	protected void okPressed() {
		// Data is collected before hiding, because hiding releases the modal caller, which may
		// read it at once.
		this.collectDataAfterOKPressed();
		this.setVisible(false);
	}

	protected void cancelPressed() {
		this.setVisible(false);
	}
	
	
	
}
