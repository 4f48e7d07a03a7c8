/*
 * Writes a repository, its element references and its category UIDs as elements of a deployment
 * DOM fragment. visitRepository appends the repository element to the inherited fragment and
 * remembers it in repositoryNode. It then hands each supplied reference to the one-argument
 * visitRepositoryElementReference, which appends it under that remembered node. A second overload
 * writes the same reference structure under whatever node the caller supplies. Failures to read
 * categories are logged to the deployment logger instead of being thrown.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.category.Category;
import com.epicentric.category.CategoryException;
import com.epicentric.deployment.DOMGenerator;
import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.repository.Repository;
import com.epicentric.repository.RepositoryElementReference;
import com.vignette.portal.log.LogWrapper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RepositoryDOMGenerator extends DOMGenerator
{
	private static final LogWrapper LOG = new LogWrapper(RepositoryDOMGenerator.class);

	// XML document structure
	public static final String REPOSITORY_LIST_NODE = "repository-list";
	/**
	 * Element names for the repository export; category UIDs are listed under separate system and
	 * user wrapper elements.
	 */
	public static final String REPOSITORY_NODE = "repository";
	public static final String UID_NODE = "uid";
	public static final String TITLE_NODE = "title";
	public static final String SYSTEM_CATEGORIES_NODE = "system-categories";
	public static final String USER_CATEGORIES_NODE = "user-categories";
	public static final String CATEGORY_UID_NODE = "category-uid";
	public static final String REPOSITORY_ELEMENT_REFERENCE_NODE = "repository-element-reference";
	public static final String REPOSITORY_ELEMENT_UID_NODE = "repository-element-uid";
	public static final String SOURCE_UID_NODE = "source-uid";
	public static final String TARGET_UID_NODE = "target-uid";

	/**
	 * Set by visitRepository and read by the one-argument visitRepositoryElementReference; it
	 * stays null until the first repository is visited and afterwards points at the latest one.
	 */
	private Element repositoryNode = null;

	public RepositoryDOMGenerator(Document document, DeploymentLogger logger)
	{
		super(document, logger);
	}

	/**
	 * The references in rers are placed after uid and title and before the category lists, because
	 * the loop runs before those lists are appended.
	 */
	public void visitRepository(Repository repository, Collection rers)
	{
		Element node = document.createElement(REPOSITORY_NODE);
		fragment.appendChild(node);
		repositoryNode = node;

		Element item = document.createElement(UID_NODE);
		item.appendChild(document.createTextNode(repository.getUID()));
		node.appendChild(item);

		item = document.createElement(TITLE_NODE);
		item.appendChild(document.createTextNode(repository.getTitle()));
		node.appendChild(item);

		Element content;

		for (Iterator i = rers.iterator(); i.hasNext();) {
			visitRepositoryElementReference((RepositoryElementReference) i.next());
		}

		content = document.createElement(SYSTEM_CATEGORIES_NODE);

		// If reading system categories fails, the error is logged at level 2 and the element is
		// still appended with whatever UIDs were added before the failure.
		try {

			for (Iterator i = repository.getSystemCategories().iterator(); i.hasNext();) {
				item = document.createElement(CATEGORY_UID_NODE);
				item.appendChild(document.createTextNode(((Category) i.next()).getUID()));
				content.appendChild(item);
			}

		} catch (CategoryException ex) {
			getLogger().log(2, "Repositories", repository.getUID(),
				new FormattableString(repository.getUID(), Locale.US),
				new FormattableString("Problem with system categories of repository " + repository.getUID(), Locale.US));
		}

		node.appendChild(content);

		// A failure to read user categories is logged at level 3 and handled the same way, so both
		// category elements are written even when reading fails.
		try {

			content = document.createElement(USER_CATEGORIES_NODE);

			for (Iterator i = repository.getUserCategories().iterator(); i.hasNext();) {
				item = document.createElement(CATEGORY_UID_NODE);
				item.appendChild(document.createTextNode(((Category) i.next()).getUID()));
				content.appendChild(item);
			}

		} catch (CategoryException ex) {
			getLogger().log(3, "Repositories", repository.getUID(),
				new FormattableString(repository.getUID(), Locale.US),
				new FormattableString("Problem with user categories of repository " + repository.getUID(), Locale.US));
		}

		node.appendChild(content);
		// Success is logged whether or not a category read failed.
		getLogger().logSuccess("Repositories", repository.getUID(),
			new FormattableString(repository.getUID(), Locale.US));
	}

	/**
	 * Must follow a visitRepository call, because the reference goes under repositoryNode; writes
	 * the element UID followed by the source and target UIDs.
	 */
	public void visitRepositoryElementReference(RepositoryElementReference rer)
	{
		Element node = document.createElement(REPOSITORY_ELEMENT_REFERENCE_NODE);
		repositoryNode.appendChild(node);

		Element item = document.createElement(REPOSITORY_ELEMENT_UID_NODE);
		item.appendChild(document.createTextNode(rer.getRepositoryElementUID()));
		node.appendChild(item);

		item = document.createElement(SOURCE_UID_NODE);
		item.appendChild(document.createTextNode(rer.getSourceUID()));
		node.appendChild(item);

		item = document.createElement(TARGET_UID_NODE);
		item.appendChild(document.createTextNode(rer.getTargetUID()));
		node.appendChild(item);
	}

	/**
	 * Produces the same output as the other overload but under the given node, so it does not
	 * depend on repositoryNode.
	 */
	public void visitRepositoryElementReference(Node reposNode, RepositoryElementReference rer)
	{
		Element node = document.createElement(REPOSITORY_ELEMENT_REFERENCE_NODE);
		reposNode.appendChild(node);

		Element item = document.createElement(REPOSITORY_ELEMENT_UID_NODE);
		item.appendChild(document.createTextNode(rer.getRepositoryElementUID()));
		node.appendChild(item);

		item = document.createElement(SOURCE_UID_NODE);
		item.appendChild(document.createTextNode(rer.getSourceUID()));
		node.appendChild(item);

		item = document.createElement(TARGET_UID_NODE);
		item.appendChild(document.createTextNode(rer.getTargetUID()));
		node.appendChild(item);
	}
}
