package org.milalix.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * JXPath helpers of the data binding.
 */
public class XPathUtil {

    /**
     * @return a lenient context on the bean, whose variables and functions
     * fall back to the parent context
     */
    public static JXPathContext newContext(JXPathContext parent, Object bean) {
        JXPathContext result = JXPathContext.newContext(parent, bean);
        result.setLenient(true);
        return result;
    }

    /**
     * Evaluates the xpath on the context (or on a new context of the bean
     * when context is null).
     * @param all true to get the list of all the values selected
     * @return the value, null if nothing is selected
     */
    public static Object applyXPath(String xpath, Object bean, JXPathContext context, boolean all) {
        if (context == null) {
            context = newContext(null, bean);
        }
        if (!all) {
            return context.getValue(xpath);
        }
        List result = new ArrayList();
        for (Iterator i = context.iterate(xpath); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }
}
