package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

/**
 * When you do an undoable operation, push an UndoOperation instance onto the 
 * undo stack. The UndoOperation instance must know how to undo itself.
 */
public interface UndoOperation {
    /**
     * Called by undoAll in reverse order of registration, so later changes are undone first.
     */
    public void undo() throws UndoFailedException;
}
