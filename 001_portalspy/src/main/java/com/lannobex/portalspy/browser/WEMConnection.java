package com.lannobex.portalspy.browser;

/**
 * A connection to a WEM server: besides the adapter it can also install the deployer webapp that hosts it.
 */
public abstract class WEMConnection extends Connection {

	public abstract void uploadDeployer() throws RemoteException;

	public abstract void uploadAdapter(boolean chunk) throws RemoteException;
}
