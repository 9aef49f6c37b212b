/*
 * A JToolBar that records the call stack at which each instance was built. When getPreferredSize
 * throws a NullPointerException, it prints that stack, its size flags and whether each child's own
 * getPreferredSize works, then rethrows the same exception.
 */
package com.syrorio.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JToolBar;

public class DebuggedJToolBar extends JToolBar {
	/**
	 * A static count shared by all instances; the INDEX printed later is the total count at that
	 * moment, while each instance's own number is in its stored trace message.
	 */
	private static int index=0;
	private String stacktrace;
	
	public DebuggedJToolBar(int vertical) {
		super(vertical);
		index++;
		// The exception is created only to capture the construction stack and is never thrown.
		stacktrace=getStackTrace(new Exception("TRACKER " + index));
	}
	public static String getStackTrace(final Throwable aThrowable) {
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}

	public DebuggedJToolBar() {
		super();
		index++;
		stacktrace=getStackTrace(new Exception("TRACKER " + index));
	}
	
	public Dimension getPreferredSize() {
		try {
			return super.getPreferredSize();
		} catch (NullPointerException ex) {
			// Both streams are flushed first so the dump is not mixed with earlier buffered
			// output.
			System.out.flush();
			System.err.flush();
			System.out.println("-----------------------------------------------------------------------");
			System.out.println("\tClass is " + getClass().getName());
			System.out.println("\tINDEX = " + index);
			System.out.println(stacktrace);
			System.out.println("\tDebuggedJToolBar threw a NPE!");
			System.out.println("\t[DebuggedJToolBar] isMaximumSizeSet - " + isMaximumSizeSet());
			System.out.println("\t[DebuggedJToolBar] isMinimumSizeSet - " + isMinimumSizeSet());
			
			Component[] components = getComponents();
			for(int i = 0;i < components.length;i++) {
				Component c = components[i];
				
				System.out.println("\t\tComponent " + i + "(type=" + c.getClass() + ")");
				System.out.println("\t\t   isMaximumSizeSet=" + c.isMaximumSizeSet());
				// Each child is probed in its own try, so one failing child does not stop the
				// listing of the rest.
				try {
					c.getPreferredSize();
					System.out.println("\t\t   getPreferredSize worked.");
				} catch(Throwable t) {
					System.out.println("\t\t   getPreferredSize FAILED.");
				}
			}
			System.out.println("-----------------------------------------------------------------------");
			System.out.flush();
			System.err.flush();
			
			// Rethrows the original exception, so callers see the same failure after the dump.
			throw ex;
		}
	}
}
