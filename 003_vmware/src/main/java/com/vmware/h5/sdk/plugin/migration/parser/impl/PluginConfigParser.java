/*
 * Turns a plugin XML file into a PluginData model, writes it out, then writes warnings for the
 * extensions and conditions it could not carry over. parse() drives a fixed sequence: create
 * reader and writer from the configuration, read the XML into a DOM, combine that DOM with the
 * reader's manifest and package into a PluginBuilderConfig, build the model through the PluginData
 * factory, serialize it, then log. The reader and writer are fields set at the start of parse, and
 * every private helper relies on them. Exceptions never leave parse; they are logged through the
 * writer when it exists and printed as stack traces.
 */
package com.vmware.h5.sdk.plugin.migration.parser.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.UnsupportedExtensionInfo;
import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryNotFoundException;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryProvider;
import com.vmware.h5.sdk.plugin.migration.file.PluginConfigFileReader;
import com.vmware.h5.sdk.plugin.migration.file.PluginConfigFileWriter;
import com.vmware.h5.sdk.plugin.migration.model.Manifest;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.PluginPackage;
import com.vmware.h5.sdk.plugin.migration.model.ResourceDefinition;
import com.vmware.h5.sdk.plugin.migration.parser.Parser;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The parser implementation for plugin xml file. This is core of migration logic. 
 * Parsed xml fragments are passed as input to corresponding model factories to create the relevant objects.
 * Finally the migrated plugin data is serialized to JSON format.
 */
public class PluginConfigParser implements Parser {
	private Configuration configuration;
	/**
	 * Created inside parse, not the constructor, so no helper may run before parse has assigned
	 * these.
	 */
	private PluginConfigFileReader pluginConfigFileReader;
	private PluginConfigFileWriter pluginConfigFileWriter;

	public PluginConfigParser(Configuration configuration) {
		this.configuration = configuration;
	}
	
	// Migration happens here
	@Override
	public void parse() {
		try {
			System.out.println("Starting the migration of plugin xml to json format");
			pluginConfigFileReader = new PluginConfigFileReader(configuration);
			pluginConfigFileWriter = new PluginConfigFileWriter(configuration);
			// When the XML cannot be parsed this is null; the next step then fails on
			// getDocumentElement and lands in the generic catch, after the parse error was already
			// logged.
			Document document = readPluginXmlDocument();
			PluginBuilderConfig pluginBuilderConfig = createPluginBuilderConfig(document);
			PluginData pluginData = buildPluginData(pluginBuilderConfig);
			serializePluginData(pluginData);
			// Runs only after serialization succeeded, so a failed build produces no
			// unsupported-item warnings.
			logAllUnSupportedExtensions(pluginBuilderConfig);
		} catch (ModelFactoryNotFoundException ex) {
			// The writer is null only when creating the reader or writer threw, and then the error
			// reaches the stack trace alone.
			if (pluginConfigFileWriter != null) {
				pluginConfigFileWriter.logError(ex.getMessage());
			}
			ex.printStackTrace();
		} catch (Exception ex) {
			if (pluginConfigFileWriter != null) {
				pluginConfigFileWriter.logError(ex.getMessage());
			}
			ex.printStackTrace();
		}
	}

	private void logAllUnSupportedExtensions(PluginBuilderConfig pluginBuilderConfig) {
		// The TreeMap orders the report by the info keys; a key in both maps keeps only the
		// conditions list because the second putAll overwrites it.
		Map<UnsupportedExtensionInfo, List<Element>> unsupportedMap = new TreeMap<>();
		unsupportedMap.putAll(pluginBuilderConfig.getUnsupportedExtensionsMap());
		unsupportedMap.putAll(pluginBuilderConfig.getUnsupportedConditionsMap());

		for (Map.Entry<UnsupportedExtensionInfo, List<Element>> entry : unsupportedMap.entrySet()) {
			// Each warning is followed by the XML elements that triggered it.
			pluginConfigFileWriter.logWarning(entry.getKey().getMessage());
			entry.getValue().stream().forEach(element -> pluginConfigFileWriter.logMessage(element));
		}
		System.out.println(String.format("report.txt is generated in the directory %s", configuration.getOutputDir()));
	}

	private void serializePluginData(final PluginData pluginData) {
		pluginConfigFileWriter.serializePluginData(pluginData);
	}

	/**
	 * Keys are extension point names, later compared with the ExtensionType strings to pick out
	 * global-view related groups.
	 */
	private Map<String, List<Element>> parseExtensions(final Element docElement) {
		final Map<String, List<Element>> extensionGroup =
				XmlUtils.getExtensionPointNameToChildExtensionElementsMap(docElement);
		return extensionGroup;
	}

	private Map<String, List<Element>> parseTemplateInstances(final Element docElement) {
		return XmlUtils.getTemplateInstancesGroupedByNamespace(docElement);
	}

	private PluginData buildPluginData(final PluginBuilderConfig pluginBuilderConfig)
			throws Exception {
		// The factory is found by model class and its result cast; a missing factory surfaces as
		// the exception parse catches separately.
		final PluginData pluginData = (PluginData) ModelFactoryProvider.getFactory(PluginData.class)
				.createModel(pluginBuilderConfig);
		return pluginData;
	}

	private PluginBuilderConfig createPluginBuilderConfig(final Document document) throws Exception {
		final Element docElement = document.getDocumentElement();
		
		PluginBuilderConfig pluginBuilderConfig = new PluginBuilderConfig();
		// Installed before the object-type grouping receives the config, so that code and the
		// final report find maps instead of null.
		pluginBuilderConfig.setUnsupportedExtensionsMap(new HashMap<>());
		pluginBuilderConfig.setUnsupportedConditionsMap(new HashMap<>());
		
		Map<String, List<Element>> extensionsMap = parseExtensions(docElement);
		Map<String, List<Element>> templateInstancesMap = parseTemplateInstances(docElement);

		// Manifest and package come from the reader's own files, not from the plugin XML DOM.
		Manifest manifest = pluginConfigFileReader.getManifest();
		PluginPackage pluginPackage = pluginConfigFileReader.getPluginPackage();
		pluginBuilderConfig.setGlobalViewExtensionsMap(getGlobalViewExtensionsMap(extensionsMap));
		
		// Template instances feed only this object-type grouping; the global view map above uses
		// plain extensions alone.
		Map<ObjectType, List<Element>> objectTypeExtensionsMap = 
				PluginMigrationUtils.createObjectTypeExtensionsMap(
						extensionsMap, templateInstancesMap, pluginBuilderConfig);
		pluginBuilderConfig.setObjectTypeExtensionsMap(objectTypeExtensionsMap);

		pluginBuilderConfig.setManifest(manifest);
		pluginBuilderConfig.setPluginPackage(pluginPackage);
		pluginBuilderConfig.setConfiguration(configuration);
		pluginBuilderConfig.setResourceDefinition(getResourceDefinition(docElement));
		pluginBuilderConfig.setPluginId(getPluginId(docElement));
		pluginBuilderConfig.setPluginDefaultBundleName(getPluginDefaultBundle(docElement));
		return pluginBuilderConfig;
	}

	private String getPluginId(final Element docElement) {
		// For example, an id of "a.b.c" becomes "a_b_c".
		return XmlUtils.getAttributeValue(docElement, "id").replaceAll("\\.", "_");
	}

	private String getPluginDefaultBundle(final Element docElement) {
		return XmlUtils.getAttributeValue(docElement, "defaultBundle");
	}

	private ResourceDefinition getResourceDefinition(Element docElement) {
		final Element resourceElement = XmlUtils.getChildElement(docElement, "resources");
		final String resourceFolderName = XmlUtils.getAttributeValue(resourceElement, "baseUrl");
		final String baseResourceFileName = XmlUtils.getChildElementNodeValue(resourceElement, "resource");
		// Only the last dependency under dependencies is treated as the CSS resource; earlier ones
		// are ignored.
		final Element cssDependencyElement = XmlUtils.getLastChildElementNode(docElement, "dependencies", "dependency");
		final String cssFilePath;
		if (cssDependencyElement != null) {
			cssFilePath = XmlUtils.getAttributeValue(cssDependencyElement, "uri");
		} else {
			cssFilePath = null;
		}
		final ResourceDefinition resourceDefinition = new ResourceDefinition();
		resourceDefinition.setLocaleResourceFolderName(resourceFolderName);
		resourceDefinition.setBaseLocaleResourceFileName(baseResourceFileName);
		resourceDefinition.setPluginCssResourceName(cssFilePath);
		return resourceDefinition;
	}
	
	/**
	 * Groups the navigator, shortcut and global view extensions by the id of the global view they target.
	 */
	private Map<String, List<Element>> getGlobalViewExtensionsMap(final Map<String, List<Element>> extensionsMap) {

		final Map<String, List<Element>> globalViewsExtensionsMap = new LinkedHashMap<>();

		final Set<Map.Entry<String, List<Element>>> entries = extensionsMap.entrySet();
		for (Map.Entry<String, List<Element>> entry : entries) {
			// Navigator and shortcut entries are keyed by the navigationTargetUid of their last
			// object child, global views by their own id, so a view and the entries pointing at it
			// share one list. Other extension points are skipped.
			if (ExtensionType.NAVIGATOR.toString().equals(entry.getKey()) ||
					ExtensionType.SHORTCUTS.toString().equals(entry.getKey())) {
				populateGlobalViewsExtensionMap(
						globalViewsExtensionsMap, entry.getValue(),
						element -> XmlUtils.getLastChildElementNodeValue(element, "object", "navigationTargetUid"));
			} else if (ExtensionType.GLOBAL_VIEWS.toString().equals(entry.getKey())) {
				populateGlobalViewsExtensionMap(
						globalViewsExtensionsMap, entry.getValue(),
						element -> XmlUtils.getAttributeValue(element, "id"));
			}
		}
		return globalViewsExtensionsMap;
	}

	 private void populateGlobalViewsExtensionMap(
			 final Map<String, List<Element>> globalViewsExtensionsMap,
			 final List<Element> elements, final Function<Element, String> function) {
		 for (Element element : elements) {
			 final String id = function.apply(element);
			 // A global view with id "v" and a shortcut targeting "v" end up in one list, ordered
			 // by extension point iteration. A null id is also accepted as a key.
			 globalViewsExtensionsMap.computeIfAbsent(id, o -> new ArrayList<>()).add(element);
		 }
	 }
	
	private Document readPluginXmlDocument() {
		Document document = null;
		try {
			File pluginXmlFile = pluginConfigFileReader.getPluginXmlFile();
			document = XmlUtils.getDocumentForFile(pluginXmlFile);
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			ex.printStackTrace();
			pluginConfigFileWriter.logError(String.format("Unable to parse xml file %s", ex.getMessage()));
		}
		return document;
	}
}
