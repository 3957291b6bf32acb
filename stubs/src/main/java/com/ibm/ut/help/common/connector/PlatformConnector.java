/*
 * Stand-in for the help system's common library (com.ibm.ut.help.common), which no registry serves:
 * only the member that the site.xml generator calls.
 */
package com.ibm.ut.help.common.connector;

import org.eclipse.core.runtime.Platform;

/**
 * Tells about the help infrastructure that runs in this platform.
 */
public class PlatformConnector {

	/**
	 * Returns the version of the help infrastructure.
	 * 
	 * @return The Bundle-Version of this bundle.
	 */
	public static String getInfrastructureVersion() {
		return (String) Platform.getBundle("com.ibm.ut.help.common").getHeaders().get("Bundle-Version"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
