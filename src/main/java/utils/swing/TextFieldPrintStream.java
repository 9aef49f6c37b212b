/*
 * Print stream that buffers everything written to it in memory and, every 100 ms on a Swing timer,
 * appends the buffered text to a text area, scrolls to its end and clears the buffer. Once the
 * area grows past 1.1 times max, it is cut back to its last max characters, with a marker line and
 * the header placed in front.
 */
package utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.Timer;

import com.syrorio.nodelink.utils.OpenByteArrayOutputStream;

public class TextFieldPrintStream extends PrintStream implements ActionListener {
    int max;
    {
        max = 1000000;
    }
    
    JTextArea area;
    
    boolean update;
    {
        update = true;
    }
    
    String header;
    
    public TextFieldPrintStream(JTextArea a, String header) {
        super(new OpenByteArrayOutputStream());
        this.area = a;
        this.header = header;
        new Timer(100,this).start();
    }
    
    public void setMax(int max) {
        this.max = max;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!update) {
            return;
        }
        // PrintStream's own writes lock this same object, so no bytes can be written between the
        // copy and the reset and then lost.
        synchronized (this) {
            OpenByteArrayOutputStream bout = (OpenByteArrayOutputStream) out;
            if (bout.size() > 0) {
                area.append(new String(bout.getByteArray(),0,bout.size()));
                // With the default max of 1000000, trimming starts above 1100000 characters and
                // keeps the last 1000000.
                if (area.getDocument().getLength() > max * 1.1) {
                    String text = area.getText();
                    if (text.length() > max * 1.1) {
                        area.setText(new StringBuffer("--- Trimmed to ").append(max).append(" ---\r\n").append(header).append(text.substring(text.length()-max,text.length())).toString());
                    }
                    System.out.println("Chopping");
                }
                bout.reset();
                area.setCaretPosition(area.getDocument().getLength());
            }
        }
    }

    public void setUpdate(boolean b) {
        update = b;
    }
}
