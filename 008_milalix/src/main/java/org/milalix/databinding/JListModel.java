package org.milalix.databinding;

import java.awt.Container;

import javax.swing.JList;
import javax.swing.ListModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.AbstractSwiXComponent;

/**
 * A dummy component used to bind DTO to JList
 * 
 * Binding JList to JListModel creates the subject for a observer. JListModel is responsible for
 * connecting to JList
 * 
 * @see org.milalix.framework.AbstractSwiXComponent
 */
public class JListModel extends AbstractSwiXComponent {
    private static Log log = LogFactory.getLog( JListModel.class );
    protected ListModel model = null;

    public ListModel getModel() {
        return model;
    }

    public void setModel(ListModel newModel) {
        // Returns early when the same model is set again, so the enclosing JList is not given the
        // same model a second time.
        if( this.model == newModel ) return;

        this.model = newModel;
        // walk up the containers until the enclosing JList is found
        Container parent = getParent();
        // Stops at the first JList ancestor. If there is none, the loop ends at null and only the
        // field is updated.
        while( parent != null && (parent instanceof JList == false) ) {
            parent = parent.getParent();
        }
        if( parent instanceof JList ) {
            ((JList)parent).setModel( newModel );
        }
    }
}
