/*
 * Keeps a separate undo stack for each thread: start opens it, addUndo pushes operations only
 * while it is open, undoAll runs them newest first, and clear discards them.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import java.util.Stack;

public class UndoOperationManager {
	private static ThreadLocal threadLocalUndo = new ThreadLocal();
	private static final String OP_STACK = "opStack"; 
	
	public static void start() {
		Stack opStack = new Stack();
		threadLocalUndo.set(opStack);
	}
	
	public static boolean isUndoNeeded() {		
		return threadLocalUndo.get() != null;
	}
	
	public static void addUndo(UndoOperation op) {
		Stack opStack = (Stack)(threadLocalUndo.get());               
        if (opStack == null)
        	return;
        opStack.push(op);
	}
	
	public static void undoAll() throws UndoFailedException {
		Stack opStack = (Stack)(threadLocalUndo.get());               
		if (opStack == null)
			return;
		// The stack is detached first, so operations added during an undo are dropped, and a
		// failed undo leaves the remaining operations unrun.
		threadLocalUndo.set(null);
		while(!opStack.empty()) {
			UndoOperation current = (UndoOperation)opStack.pop();
			current.undo();			
		}
	}
	
	public static void clear() {
		threadLocalUndo.set(null);
	}

}
