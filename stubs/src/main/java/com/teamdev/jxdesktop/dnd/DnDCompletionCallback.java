// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.DnDCompletionCallback (not the product).
package com.teamdev.jxdesktop.dnd;

public interface DnDCompletionCallback {

    void sourceCopied(DnDCompletionEvent event);

    void sourceMoved(DnDCompletionEvent event);

    void canceled(DnDCompletionEvent event);

    void onError(DnDCompletionEvent event);
}
