/*
 * Keeps only the higher-versioned of two duplicate features in a list, writing the winner back at
 * the duplicate's position.
 */
package com.ibm.ccl.ua.generators.sitexml;

import java.util.ArrayList;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.core.IFeature;

public class VersionUtility {

	
	public static ArrayList handleDuplicateFeature(ArrayList currFeaturesToAdd, IFeature	currFeature, IFeature newFeature, int duplicateIndex){
		
		// Handle duplicate features by using the feature
		// with the latest version.
				
		IFeature latestFeature = getLatestFeature(currFeature, newFeature);
		
		// Remove then insert at the same index keeps list order; the passed list itself is changed
		// and returned.
		currFeaturesToAdd.remove(duplicateIndex);
		currFeaturesToAdd.add(duplicateIndex, latestFeature);
		
		return currFeaturesToAdd;
		
	}

	
	public static IFeature getLatestFeature(IFeature currFeature, IFeature newFeature){
		
		PluginVersionIdentifier currVersion = currFeature.getVersionedIdentifier().getVersion();
		PluginVersionIdentifier newVersion = newFeature.getVersionedIdentifier().getVersion();
				
		// Equal versions return newFeature, as only a strictly greater current version wins.
		if(currVersion.isGreaterThan(newVersion)){
			return currFeature;
		}
		else{
			return newFeature;
		}
		
	}

}
