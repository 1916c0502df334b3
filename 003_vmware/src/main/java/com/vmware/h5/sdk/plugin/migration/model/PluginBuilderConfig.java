/*
 * Mutable container for everything the PluginData model factory needs, filled by
 * PluginConfigParser.createPluginBuilderConfig before being handed to that factory. Besides inputs
 * such as the grouped extension elements, manifest, package, resources and plugin id, it also
 * collects output. The two unsupported-item maps are set to empty maps before the object-type
 * grouping utility receives this object, and after the model is built the parser reads both for
 * the report. Every field stays null until its setter is called, and every getter returns the
 * stored reference directly.
 */
package com.vmware.h5.sdk.plugin.migration.model;

import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class PluginBuilderConfig {
	/**
	 * Keyed by global view id, built from navigator, shortcut and global-view extensions;
	 * insertion order follows the extension points as they were iterated.
	 */
	private Map<String, List<Element>> globalViewExtensionsMap;
	private Map<ObjectType, List<Element>> objectTypeExtensionsMap;
	private Manifest manifest;
	private PluginPackage pluginPackage;

	/**
	 * Merged with the conditions map into a TreeMap when the report is written, so keys must be
	 * mutually comparable; an equal key in the conditions map replaces this map's list there.
	 */
	private Map<UnsupportedExtensionInfo, List<Element>> unsupportedExtensionsMap;
	private Map<UnsupportedExtensionInfo, List<Element>> unsupportedConditionsMap;
	private ResourceDefinition resourceDefinition;
	private Configuration configuration;
	/**
	 * Set from the root element's id attribute with every dot replaced by an underscore.
	 */
	private String pluginId;
	private String pluginDefaultBundleName;

	public Map<String, List<Element>> getGlobalViewExtensionsMap() {
		return globalViewExtensionsMap;
	}

	public void setGlobalViewExtensionsMap(Map<String, List<Element>> globalViewExtensionsMap) {
		this.globalViewExtensionsMap = globalViewExtensionsMap;
	}

	public Map<ObjectType, List<Element>> getObjectTypeExtensionsMap() {
		return objectTypeExtensionsMap;
	}

	public void setObjectTypeExtensionsMap(Map<ObjectType, List<Element>> objectTypeExtensionsMap) {
		this.objectTypeExtensionsMap = objectTypeExtensionsMap;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	public PluginPackage getPluginPackage() {
		return pluginPackage;
	}

	public void setPluginPackage(PluginPackage pluginPackage) {
		this.pluginPackage = pluginPackage;
	}

	public Map<UnsupportedExtensionInfo, List<Element>> getUnsupportedExtensionsMap() {
		return unsupportedExtensionsMap;
	}

	public void setUnsupportedExtensionsMap(Map<UnsupportedExtensionInfo, List<Element>> unsupportedExtensionsMap) {
		this.unsupportedExtensionsMap = unsupportedExtensionsMap;
	}

	public Map<UnsupportedExtensionInfo, List<Element>> getUnsupportedConditionsMap() {
		return unsupportedConditionsMap;
	}

	public void setUnsupportedConditionsMap(Map<UnsupportedExtensionInfo, List<Element>> unsupportedConditionsMap) {
		this.unsupportedConditionsMap = unsupportedConditionsMap;
	}

	public ResourceDefinition getResourceDefinition() {
		return resourceDefinition;
	}

	public void setResourceDefinition(ResourceDefinition resourceDefinition) {
		this.resourceDefinition = resourceDefinition;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginDefaultBundleName() {
		return pluginDefaultBundleName;
	}

	public void setPluginDefaultBundleName(String pluginDefaultBundleName) {
		this.pluginDefaultBundleName = pluginDefaultBundleName;
	}
}
