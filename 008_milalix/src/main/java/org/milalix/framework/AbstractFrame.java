package org.milalix.framework;

import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.MilaLix;
import org.milalix.commands.GenericAction;
import org.milalix.commands.GuiCommand;
import org.milalix.framework.action.ThreadAction;
import org.milalix.model.Context;
import org.milalix.model.ContextBinder;
import org.milalix.model.GenericContext;
import org.milalix.script.ScriptException;
import org.milalix.script.Scripting;

/**
 * A MilaLix frame: renders its XML with its own SwiXMLEngine, keeps its
 * Context (whose idMap is the engine's) and runs commands in its own script
 * interpreter.
 */
public abstract class AbstractFrame {

    private static final Log LOG = LogFactory.getLog(AbstractFrame.class);

    private final String name;
    private final Context context;
    private final SwiXMLEngine xmlEngine;
    private final Scripting interpreter;

    /**
     * @param name the frame name; a context bound under this name in the
     * ContextBinder seeds the frame's context
     * @param parent context of the parent frame, or null
     */
    protected AbstractFrame(String name, Context parent) {
        this.name = name;
        context = (parent == null) ? new GenericContext() : new GenericContext(parent);
        if (name != null) {
            context.fusion(ContextBinder.getInstance().getContext(name));
        }
        context.setFrame(this);
        xmlEngine = new SwiXMLEngine(this);
        context.setIdMap(xmlEngine.getIdMap());
        interpreter = MilaLix.newInterpreter();
    }

    public String getName() {
        return name;
    }

    public Context getActualContext() {
        return context;
    }

    public SwiXMLEngine getXmlEngine() {
        return xmlEngine;
    }

    public int executeCommand(String cmd) {
        return executeCommand(null, cmd, null);
    }

    public int executeCommand(Object caller, String cmd) {
        return executeCommand(caller, cmd, null);
    }

    /**
     * Runs a command: the name of a command declared in the init XML, the id
     * of a GenericAction/ThreadAction or GuiCommand of this frame, or else a
     * script snippet. The snippet sees the frame's widgets by id and the
     * variables frame, context, caller and arg.
     * @return the command's result as int (numbers; 0 for other results),
     * -1 when the command fails
     */
    public int executeCommand(Object caller, String cmd, Object arg) {
        if (cmd == null || cmd.trim().length() == 0) {
            return 0;
        }
        cmd = cmd.trim();
        String script = MilaLix.getCommand(cmd);
        if (script == null) {
            Object target = context.getIdMap().get(cmd);
            if (target instanceof GenericAction && target != caller) {
                return ((GenericAction) target).executeCommand(this, null, arg);
            }
            if (target instanceof GuiCommand) {
                return toInt(((GuiCommand) target).execute(arg));
            }
            script = cmd;
        }
        context.setArgument(arg);
        try {
            for (Iterator i = context.getIdMap().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (isIdentifier((String) e.getKey())) {
                    interpreter.setVariable((String) e.getKey(), e.getValue());
                }
            }
            interpreter.setVariable("frame", this);
            interpreter.setVariable("context", context);
            interpreter.setVariable("caller", caller);
            interpreter.setVariable("arg", arg);
            return toInt(interpreter.eval(script));
        } catch (ScriptException e) {
            LOG.error("command failed: " + script, e);
            return -1;
        }
    }

    private static int toInt(Object result) {
        return (result instanceof Number) ? ((Number) result).intValue() : 0;
    }

    private static boolean isIdentifier(String id) {
        if (id == null || id.length() == 0 || !Character.isJavaIdentifierStart(id.charAt(0))) {
            return false;
        }
        for (int i = 1; i < id.length(); i++) {
            if (!Character.isJavaIdentifierPart(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-binds the widget with this id and its children (or the widgets
     * whose group attribute is this id).
     */
    public void refreshView(String id) {
        xmlEngine.refreshView(id);
    }

    public void setInfoText(String text) {
        request(SwiXRequest.INFO_TEXT, text);
    }

    public void setProgressMin(int min) {
        request(SwiXRequest.PROGRESS_MIN, new Integer(min));
    }

    /** -1 for indeterminate progress */
    public void setProgressMax(int max) {
        request(SwiXRequest.PROGRESS_MAX, new Integer(max));
    }

    public void setProgressValue(int value) {
        request(SwiXRequest.PROGRESS_VALUE, new Integer(value));
    }

    /**
     * @return true when the running thread command was asked to stop
     */
    public boolean isStoppedCommand() {
        ThreadAction.ActionWorker worker = context.getThreadCommand();
        return worker != null && worker.isStopped();
    }

    /**
     * Asks the running thread command to stop.
     */
    public void stopCommand() {
        ThreadAction.ActionWorker worker = context.getThreadCommand();
        if (worker != null) {
            worker.stop();
        }
    }

    private void request(final SwiXRequest request, final Object data) {
        Runnable push = new Runnable() {
            public void run() {
                xmlEngine.request(request, data);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            push.run();
        } else {
            SwingUtilities.invokeLater(push);
        }
    }
}
