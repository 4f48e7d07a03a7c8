// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.DnDCompletionEvent (not the product): the outcome of
// a drag started by DragDropSource.
package com.teamdev.jxdesktop.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

public class DnDCompletionEvent extends EventObject {

    private final List<File> files;
    private final Exception exception;

    public DnDCompletionEvent(DragDropSource source, List<File> files, Exception exception) {
        super(source);
        this.files = files;
        this.exception = exception;
    }

    /** @return the files written for the drag */
    public List<File> getFiles() {
        return files;
    }

    public Exception getException() {
        return exception;
    }
}
