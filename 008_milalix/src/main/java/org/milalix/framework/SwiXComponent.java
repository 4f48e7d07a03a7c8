package org.milalix.framework;

/**
 * A widget built from the XML that needs its frame: the engine hands it the
 * frame after rendering.
 */
public interface SwiXComponent {

    AbstractFrame getParentFrame();

    void setParentFrame(AbstractFrame parentFrame);
}
