package org.milalix.events;

import java.util.EventObject;

/**
 * An event of a model object, named like the command attribute it fires
 * (e.g. "onPriceChanged").
 */
public class ModelEvent extends EventObject {

    private final String name;
    private final EventObject cause;

    public ModelEvent(String name, Object source, EventObject cause) {
        super(source);
        this.name = name;
        this.cause = cause;
    }

    public String getName() {
        return name;
    }

    public EventObject getCause() {
        return cause;
    }
}
