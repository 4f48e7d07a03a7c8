package org.milalix.framework.action;

import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.commands.GenericAction;
import org.milalix.framework.AbstractFrame;
import org.milalix.model.Context;

/**
 * An action whose command runs on a worker thread. While it runs the action
 * (and the widgets bound to it) is disabled and the worker is kept in the
 * frame context, where the command reaches it through the frame:
 * setProgress..., setInfoText, isStoppedCommand; frame.stopCommand() asks it
 * to stop.
 */
public class ThreadAction extends GenericAction {

    private static final Log log = LogFactory.getLog(ThreadAction.class);

    public int executeCommand(AbstractFrame parentFrame, String comm, Object arg) {
        if (!isEnabled()) {
            return 0;
        }
        String cmd = (getCommand() != null && getCommand().length() > 0) ? getCommand() : comm;
        ActionWorker worker = new ActionWorker(parentFrame, cmd, arg);
        parentFrame.getActualContext().setThreadCommand(worker);
        setEnabled(false);
        worker.execute();
        return 0;
    }

    public class ActionWorker extends SwingWorker {

        private final AbstractFrame frame;
        private final String command;
        private final Object arg;
        private volatile boolean stopped;

        ActionWorker(AbstractFrame frame, String command, Object arg) {
            this.frame = frame;
            this.command = command;
            this.arg = arg;
        }

        protected Object doInBackground() {
            return new Integer(frame.executeCommand(ThreadAction.this, command, arg));
        }

        protected void done() {
            Context context = frame.getActualContext();
            if (context.getThreadCommand() == this) {
                context.setThreadCommand(null);
            }
            setEnabled(true);
            try {
                get();
                log.debug("thread command done: " + command);
            } catch (Exception e) {
                log.error("thread command failed: " + command, e);
            }
        }

        public void stop() {
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }
    }
}
