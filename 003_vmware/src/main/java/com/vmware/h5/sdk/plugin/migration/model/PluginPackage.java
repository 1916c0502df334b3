/*
 * Holds the plugin package name and the vSphere Client version string, taken from the file reader
 * and placed into the builder config.
 */
package com.vmware.h5.sdk.plugin.migration.model;

public class PluginPackage {

	private String pluginPackageName;
	private String vsphereClientVersion;

	public String getPluginPackageName() {
		return pluginPackageName;
	}

	public void setPluginPackageName(String pluginPackageName) {
		this.pluginPackageName = pluginPackageName;
	}

	public String getVsphereClientVersion() {
		return vsphereClientVersion;
	}

	public void setVsphereClientVersion(String vsphereClientVersion) {
		this.vsphereClientVersion = vsphereClientVersion;
	}
}
