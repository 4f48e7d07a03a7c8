package com.lannobex.portalspy.ant;

import org.fife.rsta.ac.xml.XmlLanguageSupport;

/**
 * Language support for Ant build files (syntax style "text/ant"): XML parsing,
 * which feeds the AntOutlineTree, with syntax errors underlined in the editor.
 * Registered by class name with RSTA's LanguageSupportFactory.
 */
public class AntLanguageSupport extends XmlLanguageSupport {

    public AntLanguageSupport() {
        setShowSyntaxErrors(true);
    }
}
