// Stand-in for Synthetica Addons' de.javasoft.synthetica.addons.SyntheticaAddons (not the product): keeps the
// contributed addons; under plain Swing they need no installation.
package de.javasoft.synthetica.addons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyntheticaAddons {

    private static final List<Object> ADDONS = new CopyOnWriteArrayList<Object>();

    private SyntheticaAddons() {
    }

    public static void contribute(Object addon) {
        if (!ADDONS.contains(addon)) {
            ADDONS.add(addon);
        }
    }
}
