// Stand-in for Vignette Portal's com.epicentric.deployment.sql.SQLComponentResource (not the product): an archive file kept in the portal database; deploying writes it below the deployment root.
package com.epicentric.deployment.sql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.DeploymentContext;
import com.epicentric.deployment.DeploymentException;

public class SQLComponentResource extends AbstractComponentResource {
	public SQLComponentResource(String name, int type) {
		super(name, type);
	}

	@Override
	public void deploy(DeploymentContext context) throws DeploymentException {
		String root = (context != null) ? context.getWebRootDeploymentPath() : null;
		if (root != null) {
			File target = new File(root, getName());
			target.getParentFile().mkdirs();
			try {
				InputStream in = getContentAsStream();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new DeploymentException(e);
			}
		}
		deploy();
	}
}
