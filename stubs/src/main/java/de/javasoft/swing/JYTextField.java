// Stand-in for Synthetica Addons' de.javasoft.swing.JYTextField (not the product): a plain JTextField.
package de.javasoft.swing;

import javax.swing.JTextField;

public class JYTextField extends JTextField {

    public JYTextField() {
        super();
    }
}
