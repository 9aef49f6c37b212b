package com.syrorio.sdesktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * This machine's clipboard as text or as a list of files.
 */
public class ClipboardUtil
{
	public static void setClipboardAsText(String text)
	{
		StringSelection sel = new StringSelection(text);
		// The selection is its own clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}

	/** the clipboard's text, or null when it holds none */
	public static String getClipboardAsText() throws Exception
	{
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		return (String)t.getTransferData(DataFlavor.stringFlavor);
	}

	/** puts the files (java.io.File) on the clipboard, for pasting into a file manager */
	public static void setClipboardAsFiles(final List files)
	{
		// The list is returned as given, not copied, so changes to it before pasting change what
		// is pasted.
		Transferable t = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f)
			{
				// Only the file list flavour is offered, so getTransferData is asked only for
				// that.
				return DataFlavor.javaFileListFlavor.equals(f);
			}

			public Object getTransferData(DataFlavor f)
			{
				return files;
			}
		};
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
	}
}
