/*
 * Edits one chain of nested group names, shown as a JTree, and converts it to and from a
 * slash-separated string. The names live in groupNameList: parseGroup puts a fixed ROOT marker at
 * index 0, and each later entry is the only child of the one before it, so the tree is a single
 * straight path. GroupTreeModel reads that list directly, while actionPerformed changes it and
 * then calls a model notify method, which fires tree events and re-expands the full path. Adding
 * asks for a name in NewGroupDialog and appends it, splitting it at slashes if it has any;
 * removing drops the selected name. After either change the dirty listener is notified.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.OKCancelDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SimpleGatewayGroupUI implements ActionListener, TreeSelectionListener {

	/**
	 * Separator used by parseGroup and getGroupsAsString; actionPerformed splits on a literal '/'
	 * separately.
	 */
	public static final char GROUP_DELIMETER = '/';
	
	private GbPanel rootComponent = new GbPanel();
	/**
	 * The tree model reads this list live, so every change to it must be followed by the matching
	 * model notification.
	 */
	private ArrayList groupNameList = new ArrayList();

	private JTree groupTree;
	private GroupTreeModel groupTreeModel;
	
	private JButton delButton;

	private JButton addButton;

	private KeyListener dirtyListener;
	
	private RootPaneContainer rpc;
	
	private static final String ROOT = "ROOT";
	
	public GbPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Replaces the whole chain and fires a structure change from the root so the tree rebuilds.
	 */
	public void setGroupString( String groupPrefix ) {
		groupNameList = parseGroup( groupPrefix );
		groupTreeModel.notifyRadicalChange();
	}
	
	public SimpleGatewayGroupUI( RootPaneContainer rpc, String groupString, KeyListener dirtyListener ) {
		this.dirtyListener = dirtyListener;
		this.rpc = rpc;
		groupNameList = parseGroup( groupString );
		initUI();
	}
	
	private void initUI() {
		addButton = new JButton( Language.DEFLANG.getString("ADD"), ImageLoader.getImageIcon( "images/16/general/plus.png" ) );
		delButton = new JButton( Language.DEFLANG.getString("REMOVE"), ImageLoader.getImageIcon( "images/16/general/cross.png" ) );
		delButton.setEnabled( false );
		addButton.setHorizontalAlignment( SwingConstants.LEFT );
		delButton.setHorizontalAlignment( SwingConstants.LEFT );
		groupTreeModel = new GroupTreeModel();
		// Overriding hasBeenExpanded to return true makes the tree report every path as already
		// expanded.
		groupTree = new JTree( groupTreeModel ) {
			public boolean hasBeenExpanded(TreePath path) {
				return true;
			}
		};
		groupTree.setEditable( true );
		groupTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		groupTree.setShowsRootHandles( true );
		// The ROOT marker is hidden, so the first real group appears at the top level with a
		// handle.
		groupTree.setRootVisible( false );
		groupTree.getSelectionModel().addTreeSelectionListener( this );
		groupTree.setEditable( false );
		groupTree.setCellRenderer( new GroupTreeRenderer( this ) );
		GbPanel rightButtonPanel = new GbPanel();
		int Y = 0;
		rightButtonPanel.add( addButton, 0,Y++,1,1,1,0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,3,0 )  );
		rightButtonPanel.add( delButton, 0,Y++,1,1,1,1,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0 ) );
		JScrollPane pane = new JScrollPane( groupTree );
		// Sizes the scroll pane from the tree's preferred size at construction time.
		pane.setPreferredSize( groupTree.getPreferredSize() );
		rootComponent.add( pane, 0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0,0,0,3 ) );
		rootComponent.add( rightButtonPanel, 1,0,1,1,0,1,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 0,3,0,0 ) );
		rightButtonPanel.setBackground( SHStyle.BACKGROUND_COLOR );
		rootComponent.setBackground( SHStyle.BACKGROUND_COLOR );
		addButton.addActionListener( this );
		delButton.addActionListener( this );
	}

	/**
	 * Skips ROOT at index 0 and writes each name followed by the delimiter, so the chain a, b
	 * gives "a/b/" with a trailing slash, and an empty chain gives "".
	 */
	public String getGroupsAsString() {
		StringBuffer result = new StringBuffer();
		for ( int i = 1; i < groupNameList.size(); i++ ) {
			result.append( groupNameList.get( i ) );
			result.append( GROUP_DELIMETER );
		}
		return result.toString();
	}

	/**
	 * Null or empty input gives just [ROOT]. Otherwise the string is split on the escaped
	 * delimiter, each piece is trimmed and empty pieces are dropped, e.g. " a//b /" gives [ROOT,
	 * a, b].
	 */
	private static ArrayList parseGroup( String groupString ) {
		ArrayList list = new ArrayList();
		list.add( ROOT );
		if ( groupString == null ) {
			return list;
		}
		if ( groupString.length() == 0 ) {
			return list;
		}
		String[] groups = groupString.split( "\\"+GROUP_DELIMETER );
		for ( int i = 0; i < groups.length; i++ ) {
			String group = groups[i].trim();
			if ( group.length() == 0 ) {
				continue;
			}
			list.add( group );
		}
		return list;
	}
	
	static class GroupTreeRenderer extends DefaultTreeCellRenderer {
		
		final SimpleGatewayGroupUI groupUI;
		
		GroupTreeRenderer( SimpleGatewayGroupUI ui ) {
			this.groupUI = ui;
		}
		
		public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
			JLabel label = (JLabel)super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

			// Every node gets the same folder icon, whatever its leaf or expanded state.
			label.setIcon( ImageLoader.getImageIcon( "images/16/computer/folder.png" ) );
			return label;
		}
	}
	
	/**
	 * Tree view over groupNameList in which a node's only child is the next entry; isLeaf is false
	 * for all nodes, so having no children is expressed only through getChildCount.
	 */
	class GroupTreeModel implements TreeModel {

		private ArrayList listeners = new ArrayList();
		
		public Object getRoot() {
			return groupNameList.get( 0 );
		}

		/**
		 * Finds the parent by equals and returns the following entry; the index argument is
		 * ignored because there is at most one child. With duplicate names the first match wins.
		 */
		public Object getChild(Object parent, int index) {
			for ( int i = 0; i < groupNameList.size(); i++ ) {
				if ( groupNameList.get( i ).equals( parent ) ) {

					if ( i != groupNameList.size() - 1 ) {
						return groupNameList.get( i+1 );
					} else {
						return null;
					}
				}
			}
			return null;
		}

		/**
		 * Compares by identity with the last entry: that node has 0 children, and every other
		 * object reports 1.
		 */
		public int getChildCount(Object parent) {
			if ( parent == groupNameList.get( groupNameList.size() - 1 ) ) {
				return 0;
			} else {
				return 1;
			}
		}

		public boolean isLeaf(Object node) {
			return false;
		}

		public void valueForPathChanged(TreePath path, Object newValue) {}

		/**
		 * Returns 0 when child is the identical entry right after parent, otherwise -1; both
		 * checks use identity.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			if ( parent == null || child == null ) {
				return -1;
			}
			for ( int i = 0; i < groupNameList.size()-1; i++ ) {
				if ( parent == groupNameList.get( i ) ) {
					if ( child == groupNameList.get( i+1 ) ) {
						return 0;
					}
				}
			}
			return -1;
		}

		public void addTreeModelListener( TreeModelListener l ) {
			listeners.add( l );
		}

		public void removeTreeModelListener( TreeModelListener l ) {
			listeners.remove( l );
		}

		/**
		 * Fires treeStructureChanged with a path holding only ROOT, telling listeners to rebuild
		 * everything, then re-expands the tree.
		 */
		public void notifyRadicalChange() {
			TreeModelEvent e = new TreeModelEvent( this, new Object[] { ROOT } );
			for ( int i = 0; i < listeners.size(); i++ ) {
				TreeModelListener listener = (TreeModelListener)listeners.get( i );
				listener.treeStructureChanged(e);
			}
			expandAll();
		}

		/**
		 * Builds the parent path from the list and gets the child's index from getIndexOfChild,
		 * which is 0 when the child directly follows the parent; it then fires treeNodesInserted.
		 */
		public void notifyNewChildAdded( Object parent, Object child ) {
			Object[] children = new Object[] { child };
			TreePath parentPath = getPath( parent );
			int index = getIndexOfChild( parentPath.getLastPathComponent(), child );
			int[] indicies = new int[] { index };
			TreeModelEvent e = new TreeModelEvent( this, parentPath, indicies, children );
			for ( int i = 0; i < listeners.size(); i++ ) {
				TreeModelListener listener = (TreeModelListener)listeners.get( i );
				listener.treeNodesInserted(e);
			}
			expandAll();
		}
		
		/**
		 * Expanding the single path made of every list entry opens all levels, because the chain
		 * has only that one path; the path is captured now, before the deferred call runs.
		 */
		private void expandAll() {
			Object[] allObjects = groupNameList.toArray();
			final TreePath path = new TreePath( allObjects );
			//be sure to call this method after model has finished changing
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					groupTree.expandPath( path );
				}
			});
		}
		
		/**
		 * Called after the list has already changed, so childWasLeaf is true when the parent is
		 * now the last entry, meaning the removed node was the tail and a single removal at index
		 * 0 describes the change. Otherwise the removed node's descendants now follow the parent
		 * directly, so a full structure change is fired.
		 */
		public void notifyRemoveChild( Object parent, Object child ) {
			boolean childWasLeaf = parent == groupNameList.get( groupNameList.size() - 1 );
			Object[] children = new Object[] { child };
			TreePath parentPath = getPath( parent );
			int index = 0;
			int[] indicies = new int[] { index };
			TreeModelEvent e = new TreeModelEvent( this, parentPath, indicies, children );
			for ( int i = 0; i < listeners.size(); i++ ) {
				TreeModelListener listener = (TreeModelListener)listeners.get( i );
				if ( childWasLeaf ) {
					listener.treeNodesRemoved(e);
				} else {
					listener.treeStructureChanged(e);
				}
			}
			expandAll();
		}

		/**
		 * Collects entries from ROOT up to and including the first one equal to node; if node is
		 * absent, the path covers the whole list.
		 */
		private TreePath getPath( Object node ) {
			ArrayList nodes = new ArrayList();
			for ( int i = 0; i < groupNameList.size(); i++ ) {
				nodes.add( groupNameList.get( i ) );
				if ( groupNameList.get( i ).equals( node ) ) {
					break;
				}
			}

			Object[] nodeArray = new Object[nodes.size()];
			nodes.toArray( nodeArray );
			return new TreePath( nodeArray );
			
		}
	}

	/**
	 * getGroupName stays null unless the dialog collected a value, and then the list is left as it
	 * is. A name containing '/' is split and the pieces are appended in order, e.g. "x/y" appends
	 * x and then y, each announced as a child of the entry before it.
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getSource() == addButton ) {
			NewGroupDialog newGroup = new NewGroupDialog( this, rpc );
			newGroup.showDialog();
			if ( newGroup.getGroupName() != null ) {
				String child = newGroup.getGroupName();
				if ( child.indexOf( '/' ) != -1 ) {
					String[] allChildren = child.split( "/" );
					for ( int i = 0; i < allChildren.length; i++ ) {
						String newChild = allChildren[ i ];
						groupNameList.add( newChild );
						if ( groupNameList.size() == 1 ) {							
							groupTreeModel.notifyNewChildAdded( groupTreeModel.getRoot(), newChild );
						} else {
							groupTreeModel.notifyNewChildAdded( groupNameList.get( groupNameList.size() - 2 ), newChild );
						}
					}
				} else {
					groupNameList.add( child );
					if ( groupNameList.size() == 1 ) {							
						groupTreeModel.notifyNewChildAdded( groupTreeModel.getRoot(), child );
					} else {
						groupTreeModel.notifyNewChildAdded( groupNameList.get( groupNameList.size() - 2 ), child );
					}
				}
				// The dirty listener receives null as its key event, so its keyReleased must work
				// without an event.
				dirtyListener.keyReleased( null );
			}
		} else if ( e.getSource() == delButton ) {
			// The remove button is enabled only while a path is selected (see valueChanged); the
			// parent is the second-to-last path element, and remove(Object) drops the first equal
			// name from the list.
			TreePath selectedPath = groupTree.getSelectionPath();
			Object child = selectedPath.getLastPathComponent();
			Object parent = selectedPath.getPathComponent( selectedPath.getPathCount()-2 );
			groupNameList.remove( child );
			groupTreeModel.notifyRemoveChild( parent, child );
			dirtyListener.keyReleased( null );
		}
	}
	
	/**
	 * Modal one-field dialog, 350 by 120 pixels, whose text field also sends key events to the
	 * dialog itself; collectDataAfterOKPressed copies the first filled-out result into groupName.
	 */
	static class NewGroupDialog extends OKCancelDialog {
		private String groupName;
		final SimpleGatewayGroupUI groupUI;

		public NewGroupDialog( SimpleGatewayGroupUI ui, RootPaneContainer frame ) {
			super( frame, 350, 120, Language.DEFLANG.getString("GROUP_DIALOG_TITLE"), true );
			this.groupUI = ui;
			setDialogIconImage( ImageLoader.getImage( "images/logos/logo/SH_Blue_32x32.png" ) );
		}
		
		protected CUIField[] initFields() {
			TextField groupName = new TextField( Language.DEFLANG.getString("ADMIN_GROUP_NAME"), null );
			groupName.getComponent().addKeyListener( this );
			return new CUIField[] {				
				groupName	
			};
		}

		protected void collectDataAfterOKPressed() {
			ResultPair[] filledOutResults = panel.getFilledOutResults( Language.DEFLANG );
			groupName = filledOutResults[0].getValue();
		}
		
		public String getGroupName() {
			return groupName;
		}
		
		protected String getOKButtonText() {
			return Language.DEFLANG.getString("GROUP_DIALOG_OK");
		}
		
		protected String getCancelButtonText() {
			return Language.DEFLANG.getString("CANCEL");
		}
	}

	/**
	 * Remove is enabled exactly when the tree has a selection.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		
		TreePath selectedPath = groupTree.getSelectionPath();
		if ( selectedPath == null ) {
			delButton.setEnabled( false );
		} else {
			delButton.setEnabled( true );
		}
	}
}
