// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.DragDropSource (not the product). Plain Swing has
// no native drag of virtual files, so startDragDrop writes every provided stream to a file in a new temporary
// folder (on a background thread) and reports the result through the callback: sourceCopied (or sourceMoved for
// a move-only drag) with the written files on the event, onError with the exception.
package com.teamdev.jxdesktop.dnd;

import java.awt.dnd.DnDConstants;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DragDropSource {

    private final List<SourceFileDescriptor> descriptors;

    private DragDropSource(List<SourceFileDescriptor> descriptors) {
        this.descriptors = new ArrayList<SourceFileDescriptor>(descriptors);
    }

    public static DragDropSource create(List<SourceFileDescriptor> descriptors) {
        return new DragDropSource(descriptors);
    }

    /**
     * @param actions  DnDConstants action mask
     * @param callback told about the outcome, may be null
     */
    public void startDragDrop(final int actions, final DnDCompletionCallback callback) {
        Thread writer = new Thread(() -> {
            List<File> files = new ArrayList<File>();
            try {
                File dir = Files.createTempDirectory("jxdesktop-dnd").toFile();
                for (SourceFileDescriptor descriptor : descriptors) {
                    File file = new File(dir, new File(descriptor.getName()).getName());
                    try (InputStream in = descriptor.getProvider().openStream()) {
                        if (in == null) {
                            throw new IOException("No content for " + descriptor.getName());
                        }
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(file);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(new DnDCompletionEvent(this, files, e));
                }
                return;
            }
            if (callback != null) {
                DnDCompletionEvent event = new DnDCompletionEvent(this, files, null);
                if ((actions & DnDConstants.ACTION_COPY) != 0) {
                    callback.sourceCopied(event);
                } else {
                    callback.sourceMoved(event);
                }
            }
        }, "DragDropSource");
        writer.setDaemon(true);
        writer.start();
    }
}
