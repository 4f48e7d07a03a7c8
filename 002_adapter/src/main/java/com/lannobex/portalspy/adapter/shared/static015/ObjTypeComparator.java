package com.lannobex.portalspy.adapter.shared.static015;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class provides a compare method used to sort (in the results) objects of
 * distinct types in a consistent (and useful) way. <br>
 * As an example given the type of the object to be tested these might be sorted
 * in the following order: <br>
 * Content template <br>
 * Content <br>
 * Others ... <br>
 * ... <br>
 * The order in this array defines the order in which these objects should
 * appear in the results.
 * 
 */
public class ObjTypeComparator implements Comparator, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Compare 2 objects according to their type
     * 
     * @param o1
     *            first object
     * @param o2
     *            second object
     * @return -1 if o1 has to be placed strictly before o2, 1 if o2 strictly
     *         after o1, 0 if equal
     */
    public int compare(Object o1, Object o2)
    {
        // Nulls and non-String values compare as 0, so a sort leaves them wherever it finds them.
        if (o1 == null || o2 == null || !(o1 instanceof String)
                || !(o2 instanceof String))
        {
            return 0;
        }
        // The lower index in OBJECT_TYPE_ORDER sorts first.
        int i1 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o1);
        int i2 = WSConstants.OBJECT_TYPE_ORDER.indexOf(o2);

        // Types missing from the list sort among themselves alphabetically.
        if ((i1 < 0) && (i2 < 0))
        {
            return ((String)o1).compareTo((String)o2);
        }
        // Only one side can be unlisted here. It gets 1000 so it sorts after listed types, as long
        // as the list holds fewer than 1000 entries.
        if (i1 < 0)
        {
            i1 = 1000;
        }
        else if (i2 < 0)
        {
            i2 = 1000;
        }
        // For example, i1=2 and an unlisted o2 give i2=1000, so the result is -1.
        return (i1 == i2) ? 0 : ((i1 < i2) ? -1 : 1);
    }
}
