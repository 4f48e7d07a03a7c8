// Stand-in for Vignette Portal's com.epicentric.uid.internal.alias.AliasManager (not the product): friendly URIs (aliases) of objects per site and type.
package com.epicentric.uid.internal.alias;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AliasManager {
	private static final AliasManager INSTANCE = new AliasManager();
	/** "siteUID|type|alias" -> UID. */
	private final Map<String, String> aliases = new HashMap<String, String>();

	public static AliasManager getInstance() {
		return INSTANCE;
	}

	public synchronized String getUIDFromAlias(String siteUID, String type, String alias) {
		return aliases.get(siteUID + "|" + type + "|" + alias);
	}

	/** Sets (or with isUpdate false clears) the aliases of the objects (UID -> alias) for the sites (site UID -> type). */
	private synchronized Boolean setAliasForSites(Map objectAliases, Map siteTypes, boolean isUpdate) {
		for (Object s : siteTypes.entrySet()) {
			Map.Entry site = (Map.Entry) s;
			for (Object o : objectAliases.entrySet()) {
				Map.Entry object = (Map.Entry) o;
				for (Iterator<Map.Entry<String, String>> i = aliases.entrySet().iterator(); i.hasNext();) {
					Map.Entry<String, String> e = i.next();
					if (e.getValue().equals(object.getKey()) && e.getKey().startsWith(site.getKey() + "|" + site.getValue() + "|")) {
						i.remove();
					}
				}
				if (isUpdate && object.getValue() != null) {
					aliases.put(site.getKey() + "|" + site.getValue() + "|" + object.getValue(), (String) object.getKey());
				}
			}
		}
		return Boolean.TRUE;
	}
}
