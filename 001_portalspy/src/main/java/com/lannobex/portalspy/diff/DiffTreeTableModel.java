/*
 * Builds a three-column Swing tree-table model that compares two trees of portal items path by
 * path. The constructor loads each side into a TreeTypeDiffSide on a pool thread, waits for both,
 * and then calculateDiff turns the path sets into DiffTreeTableNodes hung under a root folder
 * node. ensureParent creates any missing ancestor nodes on demand, and prune then drops the
 * children of side-only non-folder entries. refresh later recomputes results for a node and its
 * subtree against the same two sides, which the model keeps for its whole life. The tree-model
 * methods delegate to the nodes.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.tree.BaseTree;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.ui.ProgressReceiver;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class DiffTreeTableModel extends AbstractTreeTableModel {
    private static final Log LOG = LogFactory.getLog(DiffTreeTableModel.class);
    
    public static final String DIFFMODEL = "currentDiffModel";    
    public static final String DIFFSOURCE = "currentDiffSource";
    
    /**
     * Outcome stored on each node: side-only entries start as LEFT or RIGHT and become the TEXT or
     * FILE variant when a fileInfo property is present, folders get FOLDER, and refresh marks a
     * path found on neither side as UNKNOWN.
     */
    public static enum ResultType { 
        LEFT, RIGHT, 
        LEFTFILE, RIGHTFILE, LEFTTEXT, RIGHTTEXT,
        DIFFTEXT, DIFFFILE, DIFFPROPS,
        FOLDER, SAME, UNKNOWN
    };
    
    /**
     * Built by calculateDiff with path "/" and result FOLDER, and returned by getRoot.
     */
    private DiffTreeTableNode rootNode;
    /**
     * Both sides are set once in the constructor and reused by refresh, ensureParent and the
     * column names.
     */
    private DiffSide leftSide;
    private DiffSide rightSide;
    
    public DiffTreeTableModel(TreeType leftNode, TreeType rightNode, ProgressReceiver progress, BaseTree tree) {
        
        try {
            // A pool created for this model only; it is shut down once both sides have been
            // loaded.
            ExecutorService e = Executors.newCachedThreadPool();
            CompletionService<TreeTypeDiffSide> ecs = new ExecutorCompletionService<TreeTypeDiffSide>(e);

            // Wraps construction of a TreeTypeDiffSide so each side is loaded on its own pool
            // thread.
            class DiffJob implements Callable<TreeTypeDiffSide> {

                private TreeType initType;
                
                DiffJob(TreeType initType) {
                    this.initType = initType;
                }
                
                public TreeTypeDiffSide call() throws Exception {
                    return new TreeTypeDiffSide(initType);
                }
            }
            // each side from its own job: the completion queue hands them out in the order they finish
            Future<TreeTypeDiffSide> leftJob = ecs.submit(new DiffJob(leftNode));
            Future<TreeTypeDiffSide> rightJob = ecs.submit(new DiffJob(rightNode));
            // Blocks until the left side is loaded; the receiver gets one phase step after each
            // side, so it sees two phases here.
            leftSide = leftJob.get();
            progress.beginNextPhase();
            rightSide = rightJob.get();
            progress.beginNextPhase();
            // Both futures have returned by this point, so the shutdown only releases the pool
            // threads.
            e.shutdownNow();
            calculateDiff(progress);
        } catch (Exception e) {
            // Restores the interrupt flag before wrapping, so code further up can still see that
            // the thread was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Can't perform diff (probably due to lazy-load issue).", e);
            // A failure while loading either side leaves no usable model, so construction fails as
            // a whole.
            throw new IllegalStateException("Can't perform diff.", e);
        }
        
    }
    
    void refresh() {
        refresh(rootNode);
    }
    
    /**
     * Recomputes results for the node and all its descendants. Side-only paths are settled right
     * away; paths present on both sides are collected first and compared in one batch.
     */
    void refresh(DiffTreeTableNode node) {
        LOG.debug("Calling refresh for node "+node);
        Set<DiffTreeTableNode> nodesToRefresh = new HashSet<DiffTreeTableNode>();
        gatherChildNodes(nodesToRefresh, node);
        Set<String> changedPaths = new HashSet<String>(nodesToRefresh.size());
        Map<String, DiffTreeTableNode> changedNodes = new HashMap<String, DiffTreeTableNode>(nodesToRefresh.size());
        for ( DiffTreeTableNode nextNode : nodesToRefresh ) {
            if (nextNode.getDiffResult() == ResultType.FOLDER) {
                continue; // a folder keeps its result; its files are refreshed one by one
            }
            // Encodes presence as a bit sum: left adds 1 and right adds 2. For example, a path on
            // both sides scores 3, a path only on the right scores 2, and a path on neither side
            // scores 0.
            int score = 0;
            String path = nextNode.getPath();
            // The side is refreshed at this path before the object is read, so the lookup sees
            // current data.
            leftSide.refresh(path);
            TreeType leftIT = (TreeType)leftSide.getUserObject(path);
            if (leftIT != null) {
                // Drops the stored checksum property from the side's object before this node's
                // result is worked out again.
                leftIT.removeProperty("checksum");
                score++;
            }
            rightSide.refresh(path);
            TreeType rightIT = (TreeType)rightSide.getUserObject(path);
            if (rightIT != null) {
                rightIT.removeProperty("checksum");
                score+=2;
            }
            switch (score) {
                case 1: { //Left 
                    ResultType lrt = ResultType.LEFT; //work this out later
                    FileInfo lfi = (FileInfo)leftIT.getProperty("fileInfo");
                    if (lfi != null) {
                        lrt = lfi.isTextFile() ? ResultType.LEFTTEXT : ResultType.LEFTFILE;
                    }
                    nextNode.setDiffResult(lrt);
                    break;
                }
                case 2: { //Right 
                    ResultType rrt = ResultType.RIGHT; //work this out later
                    FileInfo rfi = (FileInfo)rightIT.getProperty("fileInfo");
                    if (rfi != null) {
                        rrt = rfi.isTextFile() ? ResultType.RIGHTTEXT : ResultType.RIGHTFILE;
                    }
                    nextNode.setDiffResult(rrt);
                    break;             
                }
                // Deferred so that prepareForDiff runs once per side over all common paths,
                // instead of once per path.
                case 3: { //Common
                    changedPaths.add(path);
                    changedNodes.put(path, nextNode);
                    break;
                }
                default: { //Unknown
                    nextNode.setDiffResult(ResultType.UNKNOWN);
                }
            }
        }
        // prepareForDiff must run on both sides before difference is called; calculateDiff keeps
        // the same order.
        if (changedPaths.size() > 0) {
            leftSide.prepareForDiff(changedPaths);
            rightSide.prepareForDiff(changedPaths);
            for (String path : changedPaths) {
                ResultType newResult = leftSide.difference(path, rightSide);
                changedNodes.get(path).setDiffResult(newResult);
            }
        }        
    }
    
    /**
     * Depth-first walk that adds the node and every descendant, so refreshing the root covers the
     * whole tree.
     */
    private void gatherChildNodes(Set<DiffTreeTableNode> nodesToRefresh, DiffTreeTableNode node) {
        nodesToRefresh.add(node);
        Enumeration childNodes = node.children();
        while (childNodes.hasMoreElements()) {
            DiffTreeTableNode childNode = (DiffTreeTableNode)childNodes.nextElement();
            gatherChildNodes(nodesToRefresh, childNode);
        }
    }

    /**
     * Progress goes through three more phases here: a start, then path processing with the path
     * count as the maximum, then pruning before completeAllProgress.
     */
    private void calculateDiff(ProgressReceiver progress) {
        progress.beginNextPhase();

        rootNode = new DiffTreeTableNode(leftSide.getUserObject("/"), 
                rightSide.getUserObject("/"), ResultType.FOLDER, "/");
        try {
            DiffCalculator calc = new DiffCalculator(leftSide, rightSide);
            // DiffCalculator splits all paths into those unique to the left, those unique to the
            // right, and those common to both.
            Set<String> commonPaths = calc.getCommonPaths();
            leftSide.prepareForDiff(commonPaths);
            rightSide.prepareForDiff(commonPaths);
            int pathTotal = calc.getAllPaths().size();
            int pathCounter = 0;
            progress.beginNextPhase();
            progress.setMaxValueForPhase(pathTotal);
            // The root is cached under "" rather than "/" because ensureParent takes everything
            // before the last '/': the parent of "/a" is "", which finds the root.
            Map<String, DiffTreeTableNode> pathCache = new HashMap<String, DiffTreeTableNode>(calc.getAllPaths().size());
            pathCache.put("", rootNode);
            for (String path : calc.getAllPaths()) {
                DiffTreeTableNode node;

                // A path may already be cached because ensureParent created it earlier as an
                // ancestor; it is then skipped, but the progress counter still advances.
                if (!pathCache.containsKey(path)) {
                    if (calc.getLeftUniquePaths().contains(path)) {
                        ResultType rt = ResultType.LEFT;
                        DiffTreeTableNode parentNode = ensureParent(path, pathCache);
                        TreeType leftIT = (TreeType)leftSide.getUserObject(path);
                        // A fileInfo property decides between the TEXT and FILE variants; without
                        // one, a "folder" type key gives FOLDER, and otherwise the result stays
                        // LEFT.
                        if (leftIT != null) {
        
                            FileInfo fi = (FileInfo)leftIT.getProperty("fileInfo");
                            if (fi != null) {
                                rt = fi.isTextFile() ? ResultType.LEFTTEXT : ResultType.LEFTFILE;
                            } else if ("folder".equals(leftIT.getTypeKey())) {
                                rt = ResultType.FOLDER;
                            }
                        }
                        // The right object is null for a left-only node, and the portal resources
                        // come from both sides either way.
                        node = new DiffTreeTableNode(leftIT, null, rt, 
                                lookUpPortalResource(leftSide),  
                                lookUpPortalResource(rightSide), path);
                        parentNode.add(node);
                        pathCache.put(path, node);
                    } else if (calc.getRightUniquePaths().contains(path)) {
                        ResultType rt = ResultType.RIGHT;
                        DiffTreeTableNode parentNode = ensureParent(path, pathCache);
                        TreeType rightIT = (TreeType)rightSide.getUserObject(path);
                        if (rightIT != null) {
                            FileInfo fi = (FileInfo)rightIT.getProperty("fileInfo");
                            if (fi != null) {
                                rt = fi.isTextFile() ? ResultType.RIGHTTEXT : ResultType.RIGHTFILE;
                            } else if ("folder".equals(rightIT.getTypeKey())) {
                                rt = ResultType.FOLDER;
                            }
                        }
                        node = new DiffTreeTableNode(null, rightIT, rt, 
                                lookUpPortalResource(leftSide), 
                                lookUpPortalResource(rightSide), path);
                        parentNode.add(node);
                        pathCache.put(path, node);
                    } else if (commonPaths.contains(path)) {
                        ResultType result = leftSide.difference(path, rightSide);
                        if (result == ResultType.DIFFFILE || result == ResultType.DIFFTEXT) {
                            DiffTreeTableNode parentNode = ensureParent(path, pathCache);
                            parentNode.add(new DiffTreeTableNode(leftSide.getUserObject(path),
                                    rightSide.getUserObject(path), result,
                                    lookUpPortalResource(leftSide), lookUpPortalResource(rightSide), path));
                        }
                    }
                }
                // Reports the count before incrementing, so the values run from 0 to pathTotal -
                // 1.
                progress.update(pathCounter++);
            }
            progress.beginNextPhase();
            // Runs after every node exists, because ensureParent may have attached children under
            // side-only entries.
            prune(rootNode);
            progress.completeAllProgress();
        }
        catch (Throwable e) {
            e.printStackTrace();
            LOG.error(e);
        }

    }

    /**
     * Only nodes whose result is exactly LEFT or RIGHT, and whose object is present and not a
     * folder, lose their children. The walk does not descend into such a node, while every other
     * result is recursed into.
     */
    private void prune(DiffTreeTableNode node) {
        switch (node.getDiffResult()) {
            case LEFT : {
                TreeType leftIT = (TreeType)node.getLeftObject();
                if ((leftIT != null)&&(!"folder".equals(leftIT.getTypeKey()))) {
                    node.removeAllChildren();
                }
                break;
            }
            case RIGHT : {
                TreeType rightIT = (TreeType)node.getRightObject();
                if ((rightIT != null)&&(!"folder".equals(rightIT.getTypeKey()))) {
                    node.removeAllChildren();
                }
                break;                 
            }
            default : {
                Enumeration children = node.children();
                while (children.hasMoreElements()) {
                    prune((DiffTreeTableNode)children.nextElement());
                }
            }
        }
    }

    /**
     * Returns the node for the parent of path, creating and caching missing ancestors from the top
     * down. For example, "/a/b/c" needs "/a/b"; if that is not cached, the method first resolves
     * "/a", whose parent "" is the root, then attaches "/a/b" to "/a".
     */
    private DiffTreeTableNode ensureParent(String path, Map<String, DiffTreeTableNode> pathCache) {
        String parentPath = path.substring(0, path.lastIndexOf('/'));
        DiffTreeTableNode parentNode = pathCache.get(parentPath);
        if (parentNode == null) {
            DiffTreeTableNode ancestorNode = ensureParent(parentPath, pathCache);
            Object leftParentObject = leftSide.getUserObject(parentPath);
            Object rightParentObject = rightSide.getUserObject(parentPath);
            if (leftParentObject == null && rightParentObject == null) {
                // With no object on either side, the last path element is used as the node's left
                // and right object, so "/a/b" shows as "b".
                String parentElement = parentPath.substring(parentPath.lastIndexOf('/') + 1);
                parentNode = new DiffTreeTableNode(parentElement, parentElement, ResultType.FOLDER,
                        lookUpPortalResource(leftSide), lookUpPortalResource(rightSide), parentPath);
            } else if (leftParentObject != null && rightParentObject != null) {
                parentNode = new DiffTreeTableNode(leftParentObject, rightParentObject, ResultType.FOLDER,
                        lookUpPortalResource(leftSide), lookUpPortalResource(rightSide), parentPath);
            } else {
                // Present on one side only: the node is marked LEFT or RIGHT only when that side
                // holds a TreeType whose type key is not "folder"; otherwise it stays FOLDER.
                ResultType rt = ResultType.FOLDER;
                if ((leftParentObject != null)&&(leftParentObject instanceof TreeType)&&(!"folder".equals(((TreeType)leftParentObject).getTypeKey()))) {
                    rt = ResultType.LEFT;
                } else if ((rightParentObject != null)&&(rightParentObject instanceof TreeType)&&(!"folder".equals(((TreeType)rightParentObject).getTypeKey()))) {
                    rt = ResultType.RIGHT;
                }
                parentNode = new DiffTreeTableNode(leftParentObject, rightParentObject, rt,
                        lookUpPortalResource(leftSide), lookUpPortalResource(rightSide), parentPath);
            }
            // Attached to the ancestor before it is cached, so later lookups for this path always
            // get a node that is already linked into the tree.
            ancestorNode.add(parentNode);
            pathCache.put(parentPath, parentNode);
        }
        return parentNode;
    }

    public String getColumnName(int column) {
        switch (column) {
            case 0: {
                return "Differences";
            } case 1 : {
                // Concatenating with "" turns a null display name into the text "null" instead of
                // throwing.
                return ""+leftSide.getDisplayName();
            }
            case 2 : {
                return ""+rightSide.getDisplayName();
            }
            default : {
                return "?";
            }
        }

    }

    public Object getRoot() {
        return rootNode;
    }

    public int getColumnCount() {
        return 3;
    }

    public Object getValueAt(Object object, int col) {
        // Each node returns its diff result for every column index.
        return ((DiffTreeTableNode)object).getValueAt(col);
    }
    

    private PortalResource lookUpPortalResource(DiffSide diffSide) {
        // Only a TreeTypeDiffSide holds a portal resource; any other side, or null, gives null,
        // and the nodes then hold no resource for that side.
        if ((diffSide != null)&&(diffSide instanceof TreeTypeDiffSide)) {
            return ((TreeTypeDiffSide)diffSide).getPortalResource();
        }
        return null;
    }

    public Object getChild(Object parent, int index) {
        return ((DiffTreeTableNode)parent).getChildAt(index);
    }

    public int getChildCount(Object parent) {
        return ((DiffTreeTableNode)parent).getChildCount();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return ((DiffTreeTableNode)parent).getIndex((DiffTreeTableNode)child);
    }
    
    protected DiffSide getLeftSide() {
        return leftSide;
    }

    protected DiffSide getRightSide() {
        return rightSide;
    }

    /**
     * Stand-alone demo of a completion service: two tasks each sleep for a random time of up to
     * 10000 ms and return that number.
     */
    public static void main(String[] args) throws Exception {
        final Random rand = new Random();
        class MyCallable implements Callable<Integer> {
            public Integer call() throws Exception {
                int random = rand.nextInt(10000); 
                Thread current = Thread.currentThread();
                System.out.println("Thread "+current+" got rn "+random);
                Thread.sleep(random);
                return random;
            }
          }
          List<MyCallable> solvers = new ArrayList<MyCallable>(2);
          solvers.add(new MyCallable());
          solvers.add(new MyCallable());
          ExecutorService e = Executors.newCachedThreadPool();
          CompletionService<Integer> ecs = new ExecutorCompletionService<Integer>(e);
          for (Callable<Integer> s : solvers) {
              ecs.submit(s);
          }
          int n = solvers.size();
          for (int i = 0; i < n; ++i) {
              // take blocks until the next task finishes, so the numbers print in finishing order,
              // the shorter sleep first.
              System.out.println(ecs.take().get());
          }
          System.out.println("got results");
          e.shutdownNow();
          System.out.println("finished");
    }
    

}
