/*
 * Log4j appender that writes each formatted event into a JEditorPane through a
 * JEditorPaneOutputStream, colors it by level, and copies short INFO messages from loggers under
 * com.lannobex into a status label. Until a pane is attached, and while paused, events go to an
 * in-memory StringWriter instead. Attaching a pane through activateOptions, or resuming, builds a
 * fresh stream whose starting text is that buffer, so buffered events then appear in the pane.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class JEditorPaneAppender extends WriterAppender {
	private static final Log LOG = LogFactory.getLog(JEditorPaneAppender.class);
	/**
	 * Status text cap: longer INFO messages are cut to this many characters, followed by "...".
	 */
	private static int MAX_STATUS_TEXT_LEN = 100;
	private Writer bufferWriter;
	private Writer guiWriter;
	private JEditorPane textComponent;
	private JLabel statusLabel;
	private boolean paused = false;
	/**
	 * Stream behind the GUI writer, kept so subAppend can set the color for the current thread
	 * before each write.
	 */
	private JEditorPaneOutputStream jeos = null;
	
	
	public JEditorPaneAppender() {
		bufferWriter = new StringWriter();
		LOG.debug("No-arg constructor invoked. Using System.out.");
		// Events collect here until setTextComponent attaches a pane.
		setWriter(bufferWriter);
		
	}
	
	public JEditorPaneAppender(JEditorPane textComponent, JLabel statusLabel) {
		bufferWriter = new StringWriter();
		LOG.debug("Double-arg constructor invoked.");
		this.textComponent = textComponent;
		this.statusLabel = statusLabel;
		jeos = new JEditorPaneOutputStream(textComponent);
		guiWriter = new OutputStreamWriter(jeos);
		setWriter(guiWriter);
	}

	public boolean isPaused() {
		return paused;
	}
	
	public void pause() {
		if(!paused) {
			// Copies the pane's current text into a new buffer so later events are appended after
			// it. If that text contains "</body>", everything from its last occurrence on is
			// dropped.
			bufferWriter = new StringWriter();
			try {
				String logText = textComponent.getText();
				int trimto = logText.lastIndexOf("</body>");
				if(trimto > -1) {
					logText = logText.substring(0, trimto);
				}
				
				bufferWriter.write(logText);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			setWriter(bufferWriter);
			paused = true;
		}
	}
	
	public void resume() {
		if(paused) {
			// The new stream replaces the pane's text with the buffer: the pre-pause text plus
			// everything logged while paused.
			guiWriter = new OutputStreamWriter(new JEditorPaneOutputStream(
					textComponent, bufferWriter.toString()));
			setWriter(guiWriter);
			paused = false;
		}
	}
	
	public JTextComponent getTextComponent() {
		return textComponent;
	}

	public void setTextComponent(JEditorPane textComponent) {
		LOG.debug("text component set");
		this.textComponent = textComponent;
		activateOptions();
	}
	

	public JLabel getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(JLabel statusLabel) {
		this.statusLabel = statusLabel;
	}

	public void activateOptions() {
		LOG.debug("options activated");
		if(textComponent != null) {
			// With a pane, the buffered text becomes the pane's starting content. Without one,
			// buffering restarts with an empty writer, which drops any earlier buffered text.
			jeos = new JEditorPaneOutputStream(textComponent, bufferWriter.toString());
			guiWriter = new OutputStreamWriter(jeos);
			setWriter(guiWriter);
		} else {
			bufferWriter = new java.io.StringWriter();
			setWriter(bufferWriter);
		}
		
	}
	
	  /**
	   * Writes a log statement to the current writer, colored by level.
	   *
	   * <p>The format of the output will depend on this appender's layout.
		   */
	  protected
	  void subAppend(LoggingEvent le) {
		  Color textColor = Color.black;
		  StringBuffer appended = new StringBuffer();
		  Level level = le.getLevel();
		  // ERROR and anything above it, such as FATAL, prints red, WARN prints orange, and INFO
		  // and lower levels print black.
		  if(level.isGreaterOrEqual(Level.ERROR)) {
			  appended.append(layout.format(le));
			  textColor = Color.red;
		  } else if(level.equals(Level.WARN)) {
			  appended.append(layout.format(le));
			  textColor = Constants.INTERNATIONAL_ORANGE;
		  } else if(level.equals(Level.INFO)) {
			  if(statusLabel != null && le.getLoggerName().startsWith("com.lannobex")) {
				  String rawStatus = le.getMessage().toString();
				  // A 150-character message, for example, shows as its first 100 characters plus
				  // "...", 103 characters in all.
				  String statusText = (rawStatus.length() > MAX_STATUS_TEXT_LEN)
						  ? rawStatus.substring(0, MAX_STATUS_TEXT_LEN) + "..." : rawStatus;
				  statusLabel.setText(statusText);
			  }
			  appended.append(layout.format(le));
			  textColor = Color.black;
			  
		  } else {
			  appended.append(layout.format(le));
		  }
		  
		  
	      // When the layout leaves throwables out, their stack trace lines are appended here, one
	      // per line.
	      if(layout.ignoresThrowable()) {
	        String[] s = le.getThrowableStrRep();
	        if (s != null) {
	          int len =  s.length;
	          for(int i = 0; i < len; i++) {
	        	  appended.append(s[i]);
	        	  appended.append(Layout.LINE_SEP);
	          }
	        }
	      }
	      
	      if(appended.length() > 0) {
	    	  if(jeos != null) {
		    	  jeos.setColor(textColor);
	    	  }
	    	  qw.write(appended.toString());
	      }
	      // While the GUI writer is active, flushing pushes the bytes held in the
	      // OutputStreamWriter into the pane and moves the caret to the end; without a flush they
	      // can stay buffered.
	      if(immediateFlush) {
	    	  qw.flush();
	      }
	  }


}
