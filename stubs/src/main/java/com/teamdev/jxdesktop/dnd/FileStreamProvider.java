// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.FileStreamProvider (not the product): the content
// of a local file.
package com.teamdev.jxdesktop.dnd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamProvider implements InputStreamProvider {

    private final File file;

    public FileStreamProvider(File file) {
        this.file = file;
    }

    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }

    public Long getLength() {
        return file.length();
    }
}
