/*
 * Holds two strings read from the plugin's manifest, a version and a web context path, which the
 * parser copies into the builder config.
 */
package com.vmware.h5.sdk.plugin.migration.model;

public class Manifest {

	private String manifestVersion;
	private String webContextPath;

	public String getManifestVersion() {
		return manifestVersion;
	}

	public void setManifestVersion(String manifestVersion) {
		this.manifestVersion = manifestVersion;
	}

	public String getWebContextPath() {
		return webContextPath;
	}

	public void setWebContextPath(String webContextPath) {
		this.webContextPath = webContextPath;
	}
}
