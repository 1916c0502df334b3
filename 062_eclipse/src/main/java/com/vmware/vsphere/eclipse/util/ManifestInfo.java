/*
 * Holds a bundle's version, symbolic name and vendor from MANIFEST.MF, and its resource file; new
 * instances start at version 1.0.0 with empty strings.
 */
package com.vmware.vsphere.eclipse.util;

import org.eclipse.core.resources.IFile;

public class ManifestInfo {
	private static final String VERSION = "1.0.0";
	
	public String version;		// MANIFEST.MF -> Bundle-Version
	public String symbolicName;	// MANIFEST.MF -> Bundle-SymbolicName
	public String vendor;		// MANIFEST.MF -> Bundle-Vendor
	public IFile manifestFile;	// resource file

	public ManifestInfo () {
        this.version = VERSION;
        this.symbolicName = "";
        this.vendor = "";
	}
}
