/*
 * Checked exception an UndoOperation throws when it cannot reverse itself;
 * UndoOperationManager.undoAll lets it propagate to the caller.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

public class UndoFailedException extends Exception {
   
    public UndoFailedException() {
    }

    public UndoFailedException(String mess) {
        super(mess);
    }

    public UndoFailedException(Throwable t) {
        super(t);
    }

    public UndoFailedException(String mess, Throwable t) {
        super(mess, t);
    }

}
