// Stand-in for Vignette Portal's com.epicentric.portalbeans.PortalBeanManager (not the product): portal bean instances by UID.
package com.epicentric.portalbeans;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class PortalBeanManager {
	public static PortalBean getBeanByUID(String uid) throws UIDException {
		return (PortalBean) UIDRegistry.getInstance().getObjectFromUID(uid);
	}
}
