/*
 * Orders strings by their position in WSConstants.OBJECT_TYPE_ORDER; null or non-string arguments
 * compare equal.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.Comparator;

public class ObjTypeComparator
    implements Comparator, Serializable
{
    private static final long serialVersionUID = 1L;

    public int compare(Object o1, Object o2) {
        
        if( o1 == null || o2 == null || !(o1 instanceof String) || !(o2 instanceof String) ) {
            return 0;
        }
        
    	int i1 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o1);
    	int i2 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o2);
        // Two unlisted strings fall back to alphabetical order; a single unlisted one gets
        // position 1000, placing it after the listed types as long as the list has fewer than 1000
        // entries.
        if (i1 < 0 && i2 < 0) {
        	return ((String)o1).compareTo((String)o2);
        }
        else if (i1 < 0) {
        	i1 = 1000;
        }
        else if (i2 < 0) {
        	i2 = 1000;
        }
        return i1 == i2 ? 0 : (i1 < i2 ? -1 : 1);
    }

}
