// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.InputStreamProvider (not the product): supplies the
// content of a file that is dragged out of the application.
package com.teamdev.jxdesktop.dnd;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {

    InputStream openStream() throws IOException;

    /** @return the content length, or null (or -1) when unknown */
    Long getLength();
}
