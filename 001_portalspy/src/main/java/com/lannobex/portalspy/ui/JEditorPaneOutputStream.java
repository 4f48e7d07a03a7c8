/*
 * OutputStream that decodes each written chunk as UTF-8 and appends it to the end of a
 * JEditorPane's styled document, in a foreground color kept per thread. The constructor switches
 * the pane to plain text and replaces its content with an optional starting string. flush moves
 * the caret to the newest text. main is a demo in which ten threads write colored lines at once.
 */
package com.lannobex.portalspy.ui;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class JEditorPaneOutputStream extends OutputStream {
  private JEditorPane textComponent;
  private DefaultStyledDocument doc;
  /**
   * Each thread keeps its own color, black until it calls setColor, so one thread's setColor never
   * recolors text that another thread writes.
   */
  private ThreadLocal<Color> color = ThreadLocal.withInitial(() -> Color.black);

  public JEditorPaneOutputStream(JEditorPane tc) {
	  this(tc, "");
  }
  
  public JEditorPaneOutputStream(JEditorPane tc, String initialString) {
    textComponent = tc;
    tc.setContentType("text/plain");
    // The cast requires the pane's document to be a DefaultStyledDocument; otherwise construction
    // throws ClassCastException.
    doc = (DefaultStyledDocument) tc.getDocument();
    
    tc.setText(initialString);
  }

  /**
   * Sets the color for this stream. This method is thread safe and the 
   * change follows the thread.
   *  
   * @param color the new color for the stream
   */

  public void setColor(Color color) {
	this.color.set(color);
  }
  public void write(int b) throws IOException {
	  write(new byte[]{(byte) b}, 0, 1);
  }
  
  public void write(byte b[], int off, int len) throws IOException {
    Color textColor = color.get();
    int doclen = doc.getLength();
    // Each call decodes on its own, so a multi-byte UTF-8 character must arrive within a single
    // write call to display correctly.
    String logstr = new String(b, off, len, "UTF-8");
    MutableAttributeSet attributeSet = new SimpleAttributeSet();
    StyleConstants.setForeground(attributeSet, textColor);
    try {
		// Inserting at the length read just before this call appends at the end. A failure is
		// reported on stderr and swallowed, so callers never see it.
		doc.insertString(doclen, logstr, attributeSet);
	} catch (Exception e) {
		System.err.println("Error writing log to message pane.");
		System.err.println("doclen: " + doclen);
		System.err.println("doc length: " + doc.getLength());
		System.err.println("logstr: " + logstr);
		System.err.println("attributeset: " + attributeSet);
		e.printStackTrace();
	}
  }
  public void flush() throws IOException {
	  // Runs on the event thread and asks for the largest caret offset, which moves the caret to
	  // the end of the text.
	  SwingUtilities.invokeLater(() -> textComponent.getCaret().setDot(Integer.MAX_VALUE));
  }
  public static void main(String[] args) throws Exception {
    JFrame frame = new JFrame("Test");
    frame.getContentPane().setLayout(new GridLayout(1, 1));
    JTextPane tp = new JTextPane();
    tp.setEditable(false);
    JScrollPane sp = new JScrollPane(tp);
    frame.getContentPane().add(sp);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setBounds(300, 300, 400, 100);
    frame.setVisible(true);
    JEditorPaneOutputStream os = new JEditorPaneOutputStream(tp);
    PrintStream ps = new PrintStream(os);
    ps.println("Hello world");

    Runnable r = () -> {
		// Each thread runs count 1 to 4, and count%3 picks the color: 1 gives orange, 2 black, 0
		// red, then 1 orange again. Each thread sleeps up to a second between lines.
		for (int count = 1; count < 5; count++) {
			if(count % 3 == 0) {
				os.setColor(Color.red);
				ps.println(
						"Every good ERROR 01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789 "
						+ "\ndoes fine. [" + Thread.currentThread() + "]");
			} else if(count % 3 == 1) {
				os.setColor(Color.orange);
				ps.println("Every good WARNING \n\t\tdoes fine. ["
						+ Thread.currentThread() + "]");
			} else {
				os.setColor(Color.black);
				ps.println("Every good BOY \ndoes fine. ["
						+ Thread.currentThread() + "]");
			}
			ps.flush();
			try {
				Thread.sleep((long)(Math.random() * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	  
	for (int i = 0; i < 10; i++) {
		new Thread(r).start();
	}
	  
  }
}
