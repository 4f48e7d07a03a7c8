package org.milalix.framework;

/**
 * A component whose panels are walked through one after the other.
 */
public interface NavigableComponent {

    void nextPanel();

    void prevPanel();
}
