// Stand-in for Vignette Portal's com.epicentric.deployment.AbstractComponentResource (not the product): one file of a component archive, held in memory.
package com.epicentric.deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class AbstractComponentResource {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_UPDATE = 1;
	private final String name;
	private final int type;
	private byte[] content = new byte[0];
	private Date fileDate = new Date();
	private int action = ACTION_NONE;

	public AbstractComponentResource(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public InputStream getContentAsStream() {
		return new ByteArrayInputStream(content);
	}

	public void setContentAsStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		content = out.toByteArray();
	}

	public Date getFileDate() {
		return fileDate;
	}

	public void setFileDate(Date fileDate) {
		this.fileDate = fileDate;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void save() {
	}

	public void deploy() throws DeploymentException {
		action = ACTION_NONE;
	}

	public void deploy(DeploymentContext context) throws DeploymentException {
		deploy();
	}
}
