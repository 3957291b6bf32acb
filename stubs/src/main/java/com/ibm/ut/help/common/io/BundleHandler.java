/*
 * Stand-in for the help system's common library (com.ibm.ut.help.common), which no registry serves:
 * only the member that the site.xml generator calls.
 */
package com.ibm.ut.help.common.io;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * Finds the folders that bundles and features are installed in.
 */
public class BundleHandler {

	/**
	 * Returns the roots that hold the installed bundles and features.
	 * 
	 * @return The running platform's install folder.
	 */
	public static File[] getBundleRoots() {
		return new File[] { new File(Platform.getInstallLocation().getURL().getFile()) };
	}
}
