// Stand-in for TeamDev JxDesktop's com.teamdev.jxdesktop.dnd.SourceFileDescriptor (not the product): a file name
// and where its content comes from.
package com.teamdev.jxdesktop.dnd;

public class SourceFileDescriptor {

    private final String name;
    private final InputStreamProvider provider;

    public SourceFileDescriptor(String name, InputStreamProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    public String getName() {
        return name;
    }

    public InputStreamProvider getProvider() {
        return provider;
    }
}
