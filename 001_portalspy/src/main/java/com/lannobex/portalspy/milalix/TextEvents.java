package com.lannobex.portalspy.milalix;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.ui.ChangeableColorHighlightPainter;
import com.lannobex.portalspy.ui.CodeEditor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Services for highlighting and searching in text components
 */
public class TextEvents {

    private static final Log LOG = LogFactory.getLog(TextEvents.class);
    private static final Color LINE_SELECTION_COLOR = new Color(255, 255, 170);
    private static final Color SEARCH_HL_COLOR = new Color(255, 255, 90);
    private static final String SEARCH_CURSOR = "searchCursor";
    private static final String SEARCH_HIGHLIGHTS = "searchHighlights";

    /**
     * Select and highlight the line where the cursor is
     * @param tc the text component to work on
     */
    public static void selectLine(final JTextComponent tc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    selectLine(tc);
                }
            });
            return;
        }

        final ActionMap am = tc.getActionMap();
        if (am != null) {
            final Action action = am.get(DefaultEditorKit.selectLineAction);
            if (action != null) {
                final Caret caret = tc.getCaret();
                final int pos = tc.getCaretPosition();
                // The colors are set before the select-line action runs so the new selection is
                // painted with them.
                tc.setSelectionColor(LINE_SELECTION_COLOR);
                tc.setSelectedTextColor(Color.black);
                caret.setSelectionVisible(true);
                // perform "select-line" action:
                action.actionPerformed(
                        new ActionEvent(tc, ActionEvent.ACTION_PERFORMED, null));
                scrollToCurrentRow(tc);
            }
        }
    }

    /**
     * Scroll to the line where the cursor is
     * @param tc the text component to scroll
     */
    public static void scrollToCurrentRow(final JTextComponent tc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scrollToCurrentRow(tc);
                }
            });
            return;
        }
        try {
            // The caret's offset is turned into the start of its row, so the view also scrolls
            // back to the row's left edge.
            tc.scrollRectToVisible(tc.modelToView(Utilities.getRowStart(tc, tc.getCaretPosition())));
        } catch (BadLocationException e) {
            LOG.error(e);
        }
    }

    /**
     * Clear any search state and highlights
     * @param tc the text component to clear
     */
    public static void clearSearch(final JTextComponent tc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    clearSearch(tc);
                }
            });
            return;
        }
        // Without SEARCH_CURSOR, previousSearch and nextSearch do nothing until the next doSearch
        // with more than one hit.
        tc.putClientProperty(SEARCH_CURSOR, null);
        tc.putClientProperty(SEARCH_HIGHLIGHTS, null);
        // This removes every highlight on the component, not only the search ones.
        tc.getHighlighter().removeAllHighlights();
        tc.getCaret().setSelectionVisible(false);
    }

    /**
     * Toggle the search command
     * @param tc the text component to toggle search on
     * @param searchButton the search activation button to reflect the state on
     * @param searchText the search term field to reflect the state on
     * @param prev the previous search activation button to reflect the state on
     * @param next the next search activation button to reflect the state on
     */
    public static void toggleSearch(final JTextComponent tc,
                                    final JToggleButton searchButton,
                                    final JTextField searchText,
                                    final JButton prev, final JButton next) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    toggleSearch(tc, searchButton, searchText, prev, next);
                }
            });
            return;
        }

        if (searchButton.isSelected()) {
            searchText.setBackground(Color.white);
            searchText.setVisible(true);
            // The buttons are shown but not enabled here; only doSearch enables them, and only
            // after finding two or more hits.
            prev.setVisible(true);
            next.setVisible(true);
            searchText.requestFocus();
        } else {
            clearSearch(tc);
            searchText.setVisible(false);
            // The buttons are disabled as well as hidden, so showing them again leaves them
            // disabled until a new search.
            prev.setEnabled(false);
            next.setEnabled(false);
            prev.setVisible(false);
            next.setVisible(false);
            searchText.setText("");
        }
    }

    /**
     * Move the cursor to the previous search highlight
     * @param tc the text component on which to move the cursor
     */
    public static void previousSearch(final JTextComponent tc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    previousSearch(tc);
                }
            });
            return;
        }

        // SEARCH_CURSOR is the index into the SEARCH_HIGHLIGHTS array of the current hit; both are
        // set together by doSearch.
        Integer cursor = (Integer)tc.getClientProperty(SEARCH_CURSOR);
        if (cursor != null) {
            javax.swing.text.Highlighter.Highlight[] highlights = (javax.swing.text.Highlighter.Highlight[])tc.getClientProperty(SEARCH_HIGHLIGHTS);

            javax.swing.text.Highlighter.Highlight hl = highlights[cursor];
            // Wraps around: stepping back from index 0 goes to the last hit.
            if (--cursor < 0) {
                cursor = highlights.length - 1;
            }
            javax.swing.text.Highlighter.Highlight nhl = highlights[cursor];
            ((ChangeableColorHighlightPainter)hl.getPainter()).setColor(SEARCH_HL_COLOR);
            ((ChangeableColorHighlightPainter)nhl.getPainter()).setColor(Constants.INTERNATIONAL_ORANGE_LIGHTER);
            tc.requestFocus();

            int offset = highlights[cursor].getEndOffset();
            if (tc instanceof CodeEditor) {
                ((CodeEditor)tc).getFoldManager().ensureOffsetNotInClosedFold(offset);
                tc.setCaretPosition(offset);
                scrollToCurrentRow(tc);
            } else {
                // The caret goes to the end of the match, and the whole line is selected so the
                // hit stands out.
                tc.setCaretPosition(offset);
                selectLine(tc);
            }
            tc.putClientProperty(SEARCH_CURSOR, cursor);
        }
    }

    /**
     * Move the cursor to the next search highlight
     * @param tc the text component on which to move the cursor
     */
    public static void nextSearch(final JTextComponent tc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    nextSearch(tc);
                }
            });
            return;
        }

        Integer cursor = (Integer)tc.getClientProperty(SEARCH_CURSOR);
        if (cursor != null) {
            javax.swing.text.Highlighter.Highlight[] highlights = (javax.swing.text.Highlighter.Highlight[])tc.getClientProperty(SEARCH_HIGHLIGHTS);

            javax.swing.text.Highlighter.Highlight hl = highlights[cursor];
            // Wraps around: stepping past the last hit goes back to index 0.
            if (++cursor >= highlights.length) {
                cursor = 0;
            }
            javax.swing.text.Highlighter.Highlight nhl = highlights[cursor];
            ((ChangeableColorHighlightPainter)hl.getPainter()).setColor(SEARCH_HL_COLOR);
            ((ChangeableColorHighlightPainter)nhl.getPainter()).setColor(Constants.INTERNATIONAL_ORANGE_LIGHTER);
            tc.requestFocus();

            int offset = nhl.getEndOffset();
            if (tc instanceof CodeEditor) {
                ((CodeEditor)tc).getFoldManager().ensureOffsetNotInClosedFold(offset);
                tc.setCaretPosition(offset);
                scrollToCurrentRow(tc);
            } else {
                tc.setCaretPosition(offset);
                selectLine(tc);
            }
            tc.putClientProperty(SEARCH_CURSOR, cursor);
        }
    }

    /**
     * Perform a search on all the contents of the text component
     * @param tc the text component to search on
     * @param searchText the search term field to get search term and update based on hits
     * @param prev the previous search activation button to reflect the state of hits on
     * @param next the next search activation button to reflect the state of hits on
     */
    public static void doSearch(final JTextComponent tc,
                                final JTextField searchText,
                                final JButton prev, final JButton next) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    doSearch(tc, searchText, prev, next);
                }
            });
            return;
        }

        // Runs at once on this thread, so the component has no highlights before the new ones are
        // added.
        clearSearch(tc);

        String text = tc.getText();
        // An empty component or an empty search term leaves the field color and the buttons as
        // they are.
        if (text == null || text.length() == 0) {
            return;
        }

        javax.swing.text.Highlighter highlighter = tc.getHighlighter();

        Document doc = tc.getDocument();
        try
        {
            text = doc.getText(0, doc.getLength());
        }
        catch (BadLocationException e)
        {
            LOG.error(e);
        }

        String searchTerm = searchText.getText();
        if (searchTerm == null || searchTerm.length() == 0) {
            return;
        }

        int count = 0;
        javax.swing.text.Highlighter.HighlightPainter hp;
        int pos = 0, termlen = searchTerm.length();

        // Search for pattern
        while ((pos = text.indexOf(searchTerm, pos)) >= 0)
        {
            // Create highlighter using private painter and apply around pattern
            hp = new ChangeableColorHighlightPainter(count++ == 0 ? Constants.INTERNATIONAL_ORANGE_LIGHTER : SEARCH_HL_COLOR);
            try
            {
                highlighter.addHighlight(pos, pos + termlen, hp);
            }
            catch (BadLocationException e)
            {
                LOG.error(e);
            }
            pos += termlen;
        }
        prev.setEnabled(false);
        next.setEnabled(false);

        javax.swing.text.Highlighter.Highlight[] highlights = highlighter.getHighlights(); // these are the highlights just created

        if (highlights != null && highlights.length > 0) {
            searchText.setBackground(Color.white);
            tc.requestFocus();

            int offset = highlights[0].getEndOffset();
            if (tc instanceof CodeEditor) {
                ((CodeEditor)tc).getFoldManager().ensureOffsetNotInClosedFold(offset);
                tc.setCaretPosition(offset);
                scrollToCurrentRow(tc);
            } else {
                tc.setCaretPosition(offset);
                selectLine(tc);
            }
            // A single hit is shown but not stored, so previous and next stay disabled and have no
            // cursor to move.
            if (highlights.length > 1) {
                tc.putClientProperty(SEARCH_CURSOR, 0);
                tc.putClientProperty(SEARCH_HIGHLIGHTS, highlights);
                prev.setEnabled(true);
                next.setEnabled(true);
            }
        } else {
            searchText.setBackground(Constants.SEARCH_MISS);
        }
    }

    /**
     * Parse a <code>KeyStroke</code> from a string of accelerators and final, triggering key.
     * So, for example: "CS+A" shall be converted in the <code>KeyStroke</code> that is passed to
     * Ctrl-Shift-A key press event.<br/>
     * Supported accelerators: S, C, M, A;<br/>
     * Supported letters: single characters, upper-cased;<br/>
     * Supported special keys: the names of the <code>KeyEvent</code> VK_ constants without the prefix
     *
     * @param keyStroke string representing the accelerators and triggering key for such
     * @return a <code>KeyStroke</code> or null if the keystroke cannot be parsed
     */
    public static KeyStroke parseKeyStroke(String keyStroke) {
        if (keyStroke == null) {
            return null;
        }

        int modifiers = 0;
        // Without '+', index stays -1, no modifiers are read and the whole string is the key.
        int index = keyStroke.indexOf('+');
        if (index != -1) {
            for (int i = 0 ; i < index; i++) {
                // Modifier letters may be in either case, and unknown letters are ignored: "CS+A"
                // gives CTRL_MASK | SHIFT_MASK with key 'A'.
                switch (Character.toUpperCase(keyStroke.charAt(i))) {
                    case 'S':
                        modifiers |= KeyEvent.SHIFT_MASK;
                        break;
                    case 'C':
                        modifiers |= KeyEvent.CTRL_MASK;
                        break;
                    case 'M':
                        modifiers |= KeyEvent.META_MASK;
                        break;
                    case 'A':
                        modifiers |= KeyEvent.ALT_MASK;
                        break;
                    default:
                        // Do nothing
                }
            }
        }

        String key = keyStroke.substring(index + 1);
        if (key.length() == 1) {
            char ch = Character.toUpperCase(key.charAt(0));
            if (modifiers == 0) {
                // With no modifiers this gives a key-typed stroke for the character.
                return KeyStroke.getKeyStroke(ch);
            } else {
                // The char widens to an int key code here, which matches the VK_ code for
                // upper-case letters and digits.
                return KeyStroke.getKeyStroke(ch, modifiers);
            }
        } else if (key.length() == 0) {
            // Reached for input ending in '+', e.g. "C+".
            System.err.println("Invalid key stroke: " + keyStroke);
            return null;
        } else {
            int ch = -1;
            try {
                // The name is case-sensitive: "F5" finds VK_F5, but "f5" or an unknown name ends
                // in the catch and returns null.
                ch = KeyEvent.class.getField("VK_" + key).getInt(null);
            } catch (Exception e) {
                System.err.println("Invalid key stroke: " + keyStroke);
                return null;
            }

            return KeyStroke.getKeyStroke(ch, modifiers);
        }
    }
}
