// Stand-in for WebLogic's weblogic.Deployer command-line tool (not the product): records each run in memory.
package weblogic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Deployer {
    /** argument lists of the runs so far, oldest first */
    public static final List<String[]> RUNS = new CopyOnWriteArrayList<String[]>();

    public static void mainWithExceptions(String[] args) throws Exception {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("no deployer arguments");
        }
        RUNS.add(args.clone());
    }
}
