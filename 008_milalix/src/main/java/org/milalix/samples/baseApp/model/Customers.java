/*
 * Sample customer data source. getCustomers builds a fixed list of four Customer records on the
 * first call, each with a name, two phone numbers and an address, and returns that same list on
 * every later call.
 */
package org.milalix.samples.baseApp.model;

import java.util.ArrayList;
import java.util.List;

public class Customers {
    
    ArrayList customers;

    public List getCustomers()
    {
        // Filled only once; the field itself is returned, so changes a caller makes to the list
        // persist across calls.
        if (customers == null)
        {
            customers = new ArrayList();
            
            customers.add(new Customer("Ralph White",
            						   new String[]{"021 445566", "022 887543"},
            						   "White Street, 44 London"));
            
            customers.add(new Customer("Sam Black",
            						   new String[]{"031 555766", "035 787543"},
            						   "Black Street, 55 New York"));
            
            customers.add(new Customer("Tom Yellow",
            						   new String[]{"041 390566", "042 990143"},
            						   "Yellow Street, 66 Paris"));
            
            customers.add(new Customer("Paul Green",
            						   new String[]{"051 732266", "052 884143"},
            						   "Green Street, 77 Rome"));
            
        }
        return customers;
    }
}
