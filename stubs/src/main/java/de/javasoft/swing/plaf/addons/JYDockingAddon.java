// Stand-in for Synthetica Addons' de.javasoft.swing.plaf.addons.JYDockingAddon (not the product): a marker that
// can be contributed to SyntheticaAddons; plain Swing needs no set-up for the docking title bars.
package de.javasoft.swing.plaf.addons;

public class JYDockingAddon {

    public JYDockingAddon() {
    }
}
