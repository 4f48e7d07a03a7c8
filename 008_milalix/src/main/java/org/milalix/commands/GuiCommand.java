/*
 * Contract for a command that takes one argument and returns a result.
 */
package org.milalix.commands;

public interface GuiCommand {
    Object execute(Object param);
}
