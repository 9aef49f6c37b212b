/*
 * Builds a Swing form where the user picks a protocol in a combo box and types a server address in
 * a text field, and getFullAddress joins the two. initUI fills the combo with UDP, HTTP and HTTPS,
 * or only HTTP and HTTPS. When a URL is given it preselects the matching entry and puts only the
 * part after the scheme into the field. Typing in the field, or leaving it, moves any typed scheme
 * prefix into the combo. It then enables or disables an OK button found by walking up the
 * container tree, and the same lookup also runs whenever the panel's hierarchy changes. Choosing
 * HTTPS shows a certificate warning and makes the enclosing dialog 18 pixels taller; choosing
 * anything else hides the warning and shrinks the dialog again.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLiquidLnfFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerProtocolChoicePanel implements HierarchyListener {
	
	/**
	 * Each protocol pairs the scheme prefix that getFullAddress prepends with the label shown in
	 * the open list; the trailing spaces are part of that label.
	 */
	static final Protocol UDP = new Protocol( "udp://", "UDP (" + Language.DEFLANG.getString("RECOMMENDED") + ")  " );
	static final Protocol HTTP = new Protocol( "http://", "HTTP  " );
	static final Protocol HTTPS = new Protocol( "https://", "HTTPS  " );
	
	/**
	 * Order matters because initUI selects entries by position: UDP must stay first, and HTTP must
	 * come before HTTPS in both arrays.
	 */
	private static final Protocol[] PROTOCOLS_UDP = new Protocol[] { UDP, HTTP, HTTPS };
	private static final Protocol[] PROTOCOLS = new Protocol[] { HTTP, HTTPS };

	private GbPanel rootComponent = new GbPanel( new Insets( 5,0,0,0 ) );

	private boolean supportsUDP;
	private JTextField address;
	private JComboBox protocolBox;
	private JLabel warningLabel;
	
	public String getFullAddress() {
		Protocol p = (Protocol)protocolBox.getSelectedItem();
		return p.shortName + address.getText().trim();
	}
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	public ServerProtocolChoicePanel( boolean supportsUDP ) {
		this.supportsUDP = supportsUDP;
		initUI( null );
	}
	
	public ServerProtocolChoicePanel( boolean supportsUDP, String urlToEdit ) {
		this.supportsUDP = supportsUDP;
		initUI( urlToEdit );
	}

	/**
	 * Controls the OK button: the untrimmed text must be non-empty and must not start with either
	 * of the two fixed host prefixes, so a single typed space already counts as non-empty.
	 */
	private boolean isValid() {
		if ( address.getText().length() > 0 
				&& ! address.getText().startsWith( "vendor-site.example" ) 
				&& ! address.getText().startsWith( "www.vendor-site.example" ) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Used both for the HTTPS note and, in initUI, briefly to measure the label's preferred width
	 * before it is hidden again.
	 */
	private void showWarning() {
		warningLabel.setVisible( true );
		warningLabel.setIcon( ImageLoader.getImageIcon( "images/16/general/warning.png" ) );
		warningLabel.setText( "The server must have a valid SSL certificate installed." );
	}

	private void hideWarning() {
		warningLabel.setVisible( false );
		warningLabel.setIcon( null );
		warningLabel.setText( "" );
	}

	/**
	 * These prefix checks are case-sensitive and look at the whole URL as passed in; "https:" does
	 * not start with "http:", so isHTTP is false for HTTPS URLs.
	 */
	private boolean isUDP( String urlToEdit ) {
		return urlToEdit.startsWith( "udp:" );
	}
	
	private boolean isHTTP( String urlToEdit ) {
		return urlToEdit.startsWith( "http:" );
	}

	private boolean isHTTPS( String urlToEdit ) {
		return urlToEdit.startsWith( "https:" );
	}
	
	private String getAddressFrom( String urlToEdit ) {
		//protocol is already shown in protocolBox;
		int index = urlToEdit.indexOf( "://" );
		if ( index >= 0 ) {
			index += 3;
			return urlToEdit.substring( index );
		} else {
			return "";
		}
	}
	
	/**
	 * urlToEdit is null for a new entry; the combo then keeps its first item and the field starts
	 * empty.
	 */
	private void initUI( final String urlToEdit ) {
		rootComponent.addHierarchyListener( this );
		int diff = 18;
		if ( supportsUDP ) {
			protocolBox = new SHNakedComboBox( PROTOCOLS_UDP );
		} else {
			protocolBox = new SHNakedComboBox( PROTOCOLS );
		}
		protocolBox.setRenderer( new ProtocolListRenderer() );

		// The preselection happens before the action listener is attached, so a preselected HTTPS
		// neither shows the warning nor resizes the dialog. With UDP support, any prefix other
		// than udp: or http: falls to index 2 (HTTPS); without it, anything other than http: falls
		// to index 1 (HTTPS).
		if ( urlToEdit != null ) {
			if ( supportsUDP ) {
				if ( isUDP( urlToEdit ) ) {
					protocolBox.setSelectedIndex( 0 );
				} else if ( isHTTP( urlToEdit ) ) {
					protocolBox.setSelectedIndex( 1 );
				} else {
					protocolBox.setSelectedIndex( 2 );
				}
			} else {
				if ( isHTTP( urlToEdit ) ) {
					protocolBox.setSelectedIndex( 0 );
				} else {
					protocolBox.setSelectedIndex( 1 );
				}
			}
		}
		// oldSelection remembers the previous item, so the dialog height changes only on entering
		// or leaving HTTPS, not on picking it again. It starts null, so the first switch to HTTPS
		// always grows the dialog. The resize relies on getDialog finding an enclosing JDialog.
		protocolBox.addActionListener( new ActionListener() {
			Object oldSelection = null;
			public void actionPerformed(ActionEvent e) {
				if ( protocolBox.getSelectedItem() == HTTPS ) {
					if ( oldSelection != HTTPS ) {
						JDialog dialog = getDialog();
						Dimension size = dialog.getSize();
						size.height += 18;
						dialog.setSize( size );
					}
					showWarning();
				} else {
					if ( oldSelection == HTTPS ) {
						JDialog dialog = getDialog();
						Dimension size = dialog.getSize();
						size.height -= 18;
						dialog.setSize( size );
					}
					hideWarning();
				}
				oldSelection = protocolBox.getSelectedItem();
				address.requestFocusInWindow();
			}
		});
		address = new JTextField();
		// One RequestFocusListener is registered as both an ancestor and a hierarchy listener; the
		// focus-lost and key-released listeners both end up in detectProtocol.
		RequestFocusListener requestFocusListener = new RequestFocusListener();
		address.addAncestorListener( requestFocusListener );
		address.addHierarchyListener( requestFocusListener );
		address.addFocusListener( new AutoDetectProtocolListener() );
		address.addKeyListener( new AutoDetectProtocolKeyListener() );
		// Selects the whole prefilled address so that typing replaces it.
		if ( urlToEdit != null ) {
			String addressText = getAddressFrom( urlToEdit );
			address.setText( addressText );
			address.setSelectionStart( 0 );
			address.setSelectionEnd( addressText.length() );
		}
		JLabel exampleLabel = new JLabel( Language.DEFLANG.getString("EXAMPLE") + ": http://www.myserver.com:443" );
		exampleLabel.setFont( exampleLabel.getFont().deriveFont( 10f ) );
		exampleLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
		warningLabel = new JLabel();
		warningLabel.setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
		warningLabel.setVerticalTextPosition( SwingConstants.TOP );
		warningLabel.setHorizontalAlignment( SwingConstants.LEFT );
		// The warning is shown only long enough to read its preferred size and is then hidden;
		// that width later acts as a minimum, so the panel need not widen when the warning
		// appears.
		showWarning();
		Dimension preferredSize = warningLabel.getPreferredSize();
		hideWarning();
		// Rows 0 and 1 (prompt and example) and row 3 (warning) span both columns; row 2 puts the
		// combo in column 0 and the field in column 1, whose weight of 1000 gives it nearly all
		// the extra width.
		rootComponent.add( new JLabel( Language.DEFLANG.getString("PLEASE_ENTER_SG_WEB_ADDRESS") ), 0,0,2,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL );
		rootComponent.add( exampleLabel, 0,1,2,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL );
		rootComponent.add( protocolBox, 0,2,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets( 10,0,2,0 ) );
		rootComponent.add( address, 1,2,1,1,1000,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets( 10,2,2,0 ) );
		rootComponent.add( warningLabel, 0,3,2,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets( 1,2,0,0 ) );
		// Widens the preferred size to at least the measured warning width, keeping the height
		// computed while the warning is hidden.
		Dimension preferredSize2 = rootComponent.getPreferredSize();
		preferredSize2.width = Math.max( preferredSize.width, preferredSize2.width );
		rootComponent.setPreferredSize( preferredSize2 );	
		address.addAncestorListener( new RequestFocusListener() );
	}
	
	/**
	 * Walks up the parent chain to the nearest JDialog and returns null if there is none.
	 */
	private JDialog getDialog() {
		Container c = rootComponent.getParent();
		while ( c != null ) {
			if ( ( c instanceof JDialog ) ) {
				return (JDialog)c;
			}
			c = c.getParent();
		}
		return null;
	}
	
	/**
	 * shortName is the scheme prefix and longName the list label; the combo listener compares
	 * items with ==, so the shared constants must be the instances placed in the combo.
	 */
	static class Protocol {
		String shortName;
		String longName;
		
		public Protocol( String shortName, String longName ) {
			this.shortName = shortName;
			this.longName = longName;
		}
	}
	
	/**
	 * Shows the scheme prefix in the closed combo (index -1) and the indented long name in the
	 * open list, using the list's font in both.
	 */
	static class ProtocolListRenderer extends BasicComboBoxRenderer {
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel listCellRendererComponent = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus ); 
			if ( value != null ) {
				Protocol p = (Protocol)value;
				if ( index == -1 ) {
					listCellRendererComponent.setText( p.shortName );
				} else {
					listCellRendererComponent.setText( "  " + p.longName );
				}
				listCellRendererComponent.setFont( list.getFont() );
			}
			// BasicComboBoxRenderer returns itself from super, so this is the same label that was
			// just updated.
			return this;
		}
	}
	
	class AutoDetectProtocolListener implements FocusListener {
		public void focusGained(FocusEvent e) {
		}
		
		public void focusLost(FocusEvent e) {
			detectProtocol();
		}
	}
	
	class AutoDetectProtocolKeyListener implements KeyListener {
		public void keyTyped(KeyEvent e) {}
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {
			detectProtocol();
		}
	}

	/**
	 * Cached after the first successful lookup; it stays null until the panel sits deep enough in
	 * a container tree.
	 */
	JButton okButton = null;
	
	/**
	 * Goes four parents up from the panel and takes component 0 of that ancestor's second child as
	 * the OK button; the casts require those to be a Container and a JButton. Once found, the
	 * button is reused on later calls.
	 */
	private void updateEnabled() {
		boolean isEnabled = isValid();
		if ( okButton == null ) {
			Container parent = rootComponent.getParent();
			if ( parent != null ) {
				parent = parent.getParent();
				if ( parent != null ) {
					parent = parent.getParent();
				}
				if ( parent != null ) {
					parent = parent.getParent();
					if ( parent != null ) {
						if ( parent.getComponentCount() > 1 ) {
							Container container = (Container)parent.getComponent( 1 );
							okButton = (JButton)container.getComponent( 0 );
						}
					}
				}
			}
		}
		if ( okButton != null ) {
			okButton.setEnabled( isEnabled );
		}
		
	}
	
	private void detectProtocol() {
		String text = address.getText();
		if ( text.startsWith( "http://" ) ) {
			address.setText( text.substring( "http://".length() ) );
			protocolBox.setSelectedItem( HTTP );
		} else if ( text.startsWith( "https://" ) ) {
			address.setText( text.substring( "https://".length() ) );
			protocolBox.setSelectedItem( HTTPS );
		} else if ( text.startsWith( "udp://" ) ) {
			address.setText( text.substring( "udp://".length() ) );
			if ( supportsUDP ) {
				protocolBox.setSelectedItem( UDP );
			} else {
				protocolBox.setSelectedItem( HTTP );
			}
		}
		// Runs even when no prefix matched, so every keystroke refreshes the OK button state.
		updateEnabled();
	}

	/**
	 * Opens a frame and shows the panel, prefilled with a udp URL, in an OK/Cancel option dialog,
	 * printing OK when the user accepts.
	 */
	public static void main(String[] args) {
		JFrame frame = new QuaneVikLiquidLnfFrame();
		frame.setSize( 500, 500 );
		frame.setVisible( true );
		
		if ( JOptionPane.showOptionDialog( frame, new ServerProtocolChoicePanel( true, "udp://google.com" ).getRootComponent(), Language.DEFLANG.getString("SIMPLEGATEWAY_SERVER"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, "" ) == JOptionPane.OK_OPTION ) {
			System.out.println( "OK" );
		}
	}

	/**
	 * Retries the OK-button lookup whenever the panel is added or moved, because the button can
	 * only be found once the surrounding dialog is built.
	 */
	public void hierarchyChanged(HierarchyEvent e) {
		updateEnabled();
	}
}
