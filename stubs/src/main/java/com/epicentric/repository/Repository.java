// Stand-in for Vignette Portal's com.epicentric.repository.Repository (not the product): a site's repository; what it holds is read from the repository manager's references.
package com.epicentric.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.epicentric.category.Category;
import com.epicentric.category.CategoryException;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;

public class Repository implements UniquelyIdentifiable {
	private final String uid;
	private final String title;
	private final List<Category> systemCategories = new ArrayList<Category>();
	private final List<Category> userCategories = new ArrayList<Category>();

	public Repository(String uid, String title) {
		this.uid = uid;
		this.title = title;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Repositories";
	}

	public String getTitle() {
		return title;
	}

	/** References shared into this repository (an element's creator shares it to itself). */
	public Collection getInboundSharedElements() throws CannotLoadRepositoryElementReferenceException {
		return RepositoryManager.getInstance().findReferences(null, null, uid);
	}

	public Collection getInboundSharedElements(String elementUID) throws CannotLoadRepositoryElementReferenceException {
		return RepositoryManager.getInstance().findReferences(elementUID, null, uid);
	}

	public Collection getOutboundSharedElements() throws CannotLoadRepositoryElementReferenceException {
		return outbound(null);
	}

	public Collection getOutboundSharedElements(String elementUID) throws CannotLoadRepositoryElementReferenceException {
		return outbound(elementUID);
	}

	private Collection outbound(String elementUID) {
		List<RepositoryElementReference> list = new ArrayList<RepositoryElementReference>();
		for (Object o : RepositoryManager.getInstance().findReferences(elementUID, uid, null)) {
			RepositoryElementReference rer = (RepositoryElementReference) o;
			if (!uid.equals(rer.getTargetUID())) {
				list.add(rer);
			}
		}
		return list;
	}

	/** Whether the element is in the given repository (this one or another). */
	public boolean contains(Object element, Repository repository) throws UIDException {
		if (!(element instanceof UniquelyIdentifiable)) {
			return false;
		}
		try {
			return !repository.getInboundSharedElements(((UniquelyIdentifiable) element).getUID()).isEmpty();
		} catch (CannotLoadRepositoryElementReferenceException e) {
			throw new UIDException(e.getMessage());
		}
	}

	public Collection getSystemCategories() throws CategoryException {
		return systemCategories;
	}

	public Collection getUserCategories() throws CategoryException {
		return userCategories;
	}
}
