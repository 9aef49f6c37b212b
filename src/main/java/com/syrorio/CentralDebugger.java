package com.syrorio;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import utils.stream.StreamUtils;
import utils.swing.TextFieldPrintStream;

/**
 * The debug console and the debugger window, opened by DebugConsoleLauncher and DebuggerUiLauncher.
 * Both show the program's output from the moment they open (CentralDebugging feeds getPrintStream).
 * The debugger window also edits the debug.txt in the given folder; CentralDebugging applies a saved
 * file on its next poll.
 */
public class CentralDebugger extends JFrame implements ActionListener {

	JTextArea output = new JTextArea();
	TextFieldPrintStream outputStream;
	JTextArea settings;
	File debugTxt;

	public CentralDebugger(String dir, String whoami, boolean consoleOnly) {
		super((consoleOnly ? "Debug Console - " : "Debugger - ") + whoami);
		output.setEditable(false);
		output.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// getPrintStream hands out this stream, which fills output; CentralDebugging feeds it.
		outputStream = new TextFieldPrintStream(output, "");
		JScrollPane view = new JScrollPane(output);
		if (consoleOnly) {
			getContentPane().add(view);
		} else {
			// debugTxt and settings stay null in console-only mode. actionPerformed is reached
			// only through the save button, which exists only in this branch.
			debugTxt = new File(dir, "debug.txt");
			settings = new JTextArea(12, 80);
			settings.setFont(output.getFont());
			try {
				FileInputStream in = new FileInputStream(debugTxt);
				try {
					settings.setText(StreamUtils.readAllAsStringISO88951(in));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A missing or unreadable file still opens the editor, showing a comment line with
				// the error. Saving writes that line into the file.
				settings.setText("# " + debugTxt + ": " + e + "\n");
			}
			JButton save = new JButton("Save " + debugTxt);
			save.addActionListener(this);
			JPanel edit = new JPanel(new BorderLayout());
			edit.add(new JScrollPane(settings));
			edit.add(save, BorderLayout.SOUTH);
			getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, edit, view));
		}
		// Closing disposes only this window; the program goes on running.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		setVisible(true);
	}

	public PrintStream getPrintStream() {
		return outputStream;
	}

	/**
	 * Saves the edited debug.txt.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			FileOutputStream out = new FileOutputStream(debugTxt);
			try {
				// ISO-8859-1, as in the read above, so every byte that was read is written back
				// unchanged.
				out.write(settings.getText().getBytes("ISO-8859-1"));
			} finally {
				out.close();
			}
			System.out.println("[CentralDebugger] Saved " + debugTxt);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
