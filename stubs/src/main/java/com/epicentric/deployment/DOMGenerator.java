// Stand-in for Vignette Portal's com.epicentric.deployment.DOMGenerator (not the product): a visitor writing export XML into a document fragment.
package com.epicentric.deployment;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public class DOMGenerator {
	protected Document document;
	protected DocumentFragment fragment;
	private final DeploymentLogger logger;

	public DOMGenerator(Document document, DeploymentLogger logger) {
		this.document = document;
		this.fragment = document.createDocumentFragment();
		this.logger = logger;
	}

	public DeploymentLogger getLogger() {
		return logger;
	}

	public DocumentFragment getDocumentFragment() {
		return fragment;
	}
}
