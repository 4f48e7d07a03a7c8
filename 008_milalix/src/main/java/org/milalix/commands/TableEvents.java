package org.milalix.commands;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableEvents extends AbstractEvents implements TableModelListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(TableEvents.class);

    private String onTableChanged;

    public String getOnTableChanged() {
        return onTableChanged;
    }

    public void setOnTableChanged(String onTableChanged) {
        this.onTableChanged = onTableChanged;
    }

    public void tableChanged(TableModelEvent e) {
        log.debug("tableChanged()");
        fireEvent(onTableChanged, e);
    }

    /**
     * Listens to the model of the parent table; the table keeps its
     * TableEvents in the client property "_TableEvents" so that they follow
     * a new model.
     */
    public void registerAsListener() {
        log.debug("register listener for TableEvents");
        if (getParent() instanceof JTable) {
            JTable table = (JTable) getParent();
            List events = (List) table.getClientProperty("_TableEvents");
            if (events == null) {
                events = new ArrayList();
                table.putClientProperty("_TableEvents", events);
            }
            events.add(this);
            table.getModel().addTableModelListener(this);
        } else {
            log.warn("You try to register TableEvents on other component than JTable: "
                + getParent().getName());
        }
    }
}
