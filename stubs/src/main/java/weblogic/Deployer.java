// Stand-in for WebLogic's weblogic.Deployer command-line tool (not the product): records each run in memory and hands it to the host, if one listens.
package weblogic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Deployer {
    /** argument lists of the runs so far, oldest first */
    public static final List<String[]> RUNS = new CopyOnWriteArrayList<String[]>();

    /** the host's part of a run (e.g. redeploying the named application); none when null */
    public static volatile Listener listener;

    public interface Listener {
        void deployerRun(String[] args) throws Exception;
    }

    public static void mainWithExceptions(String[] args) throws Exception {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("no deployer arguments");
        }
        RUNS.add(args.clone());
        Listener l = listener;
        if (l != null) {
            l.deployerRun(args.clone());
        }
    }
}
