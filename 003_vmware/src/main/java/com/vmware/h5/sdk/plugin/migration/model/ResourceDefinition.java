/*
 * Describes the plugin's resources: locale folder and base locale file name, an optional CSS
 * resource, and sets of locale and icon property keys. The parser fills the three strings from the
 * plugin XML. Any of them may be null when the XML lacks them.
 */
package com.vmware.h5.sdk.plugin.migration.model;

import java.util.HashSet;
import java.util.Set;

public class ResourceDefinition {

	private String localeResourceFolderName;
	private String baseLocaleResourceFileName;
	/**
	 * The key sets start empty rather than null and have no setters; callers add keys to the live
	 * set the getter returns.
	 */
	private Set<String> localeDefinitionPropertyKeys = new HashSet<>();
	private Set<String> iconDefinitionPropertyKeys = new HashSet<>();
	private String pluginCssResourceName;

	public String getLocaleResourceFolderName() {
		return localeResourceFolderName;
	}

	public void setLocaleResourceFolderName(String localeResourceFolderName) {
		this.localeResourceFolderName = localeResourceFolderName;
	}

	public String getBaseLocaleResourceFileName() {
		return baseLocaleResourceFileName;
	}

	public void setBaseLocaleResourceFileName(String baseLocaleResourceFileName) {
		this.baseLocaleResourceFileName = baseLocaleResourceFileName;
	}

	public Set<String> getLocaleDefinitionPropertyKeys() {
		return localeDefinitionPropertyKeys;
	}

	public Set<String> getIconDefinitionPropertyKeys() {
		return iconDefinitionPropertyKeys;
	}

	public String getPluginCssResourceName() {
		return pluginCssResourceName;
	}

	public void setPluginCssResourceName(String pluginCssResourceName) {
		this.pluginCssResourceName = pluginCssResourceName;
	}
}
