// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentLogger (not the product): collects the deployment logs of an export or import, in memory.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.epicentric.i18n.format.Formattable;
import com.epicentric.i18n.format.FormattingContext;

public class DeploymentLogger {
	private static final DeploymentLogger DEFAULT = new DeploymentLogger("default");
	private final String name;
	private final List<DeploymentLog> logs = new ArrayList<DeploymentLog>();
	private int pass;

	public DeploymentLogger(String name) {
		this.name = name;
	}

	public static DeploymentLogger getDefaultLogger() {
		return DEFAULT;
	}

	public String getName() {
		return name;
	}

	private int getPass() {
		return pass;
	}

	private void setPass(int pass) {
		this.pass = pass;
	}

	private synchronized void reset() {
		logs.clear();
	}

	public synchronized List getLogs() {
		return new ArrayList<DeploymentLog>(logs);
	}

	public synchronized void addLogs(Collection more) {
		logs.addAll(more);
	}

	private static String text(Formattable f) {
		return (f != null) ? f.format(FormattingContext.getDefaultFormattingContext()) : null;
	}

	private static String text(Formattable message, Throwable t) {
		String s = text(message);
		return (t == null) ? s : (s == null || s.length() == 0) ? String.valueOf(t) : s + ": " + t;
	}

	public synchronized void log(int level, String componentType, String componentID, Formattable title,
			Formattable message) {
		logs.add(new DeploymentLog(level, componentType, text(title), text(message)));
	}

	public void log(int level, Throwable t, String componentType, String componentID, Formattable title,
			Formattable message) {
		log(level, componentType, componentID, title, new FormattedText(text(message, t)));
	}

	public void log(int level, AbstractComponentArchive archive, Formattable message) {
		log(level, null, archive, message);
	}

	public void log(int level, Throwable t, AbstractComponentArchive archive, Formattable message) {
		DescriptorID id = archive.getDescriptor().getDescriptorID();
		log(level, id.getComponentType(), id.getComponentID(), new FormattedText(id.getComponentID()),
				new FormattedText(text(message, t)));
	}

	public void logSuccess(String componentType, String componentID, Formattable title) {
		log(DeploymentLog.SUCCESS, componentType, componentID, title, new FormattedText("OK"));
	}

	public void logFailure(Throwable t, String componentType, String componentID, Formattable title,
			Formattable message) {
		log(DeploymentLog.FAILURE, t, componentType, componentID, title, message);
	}

	private static class FormattedText implements Formattable {
		private final String text;

		FormattedText(String text) {
			this.text = text;
		}

		public String format(FormattingContext context) {
			return text;
		}
	}
}
