// Stand-in for Vignette Portal's com.epicentric.repository.RepositoryManager (not the product): the repositories and their element references, in memory.
package com.epicentric.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class RepositoryManager {
	private static final RepositoryManager INSTANCE = new RepositoryManager();
	private final Set<RepositoryElementReference> references = new LinkedHashSet<RepositoryElementReference>();

	public static RepositoryManager getInstance() {
		return INSTANCE;
	}

	public Repository getRepository(String uid) throws UIDException {
		UniquelyIdentifiable o = UIDRegistry.getInstance().getObjectFromUID(uid);
		if (!(o instanceof Repository)) {
			throw new UIDNotFoundException(uid);
		}
		return (Repository) o;
	}

	public RepositoryTransaction createRepositoryTransaction() {
		return new RepositoryTransaction();
	}

	/** Puts an element into a repository as its creator. */
	public synchronized void addElement(Repository repository, RepositoryElement element) {
		references.add(new RepositoryElementReference(element.getUID(), repository.getUID(), repository.getUID()));
	}

	private RepositoryElementReference createRepositoryElementReference(RepositoryTransaction transaction,
			String elementUID, String sourceUID, String targetUID) {
		RepositoryElementReference rer = new RepositoryElementReference(elementUID, sourceUID, targetUID);
		transaction.add(rer);
		return rer;
	}

	private synchronized void deleteRepositoryElements(Collection rers) throws CannotDeleteRepositoryElementReferenceException {
		references.removeAll(rers);
	}

	synchronized void addReferences(Collection<RepositoryElementReference> rers) {
		references.addAll(rers);
	}

	/** References matching the non-null element, source and target UIDs. */
	synchronized Collection findReferences(String elementUID, String sourceUID, String targetUID) {
		List<RepositoryElementReference> list = new ArrayList<RepositoryElementReference>();
		for (RepositoryElementReference rer : references) {
			if ((elementUID == null || elementUID.equals(rer.getRepositoryElementUID()))
					&& (sourceUID == null || sourceUID.equals(rer.getSourceUID()))
					&& (targetUID == null || targetUID.equals(rer.getTargetUID()))) {
				list.add(rer);
			}
		}
		return list;
	}
}
