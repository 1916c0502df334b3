package com.vmware.vise.extensionfw;

import java.util.Map;

/**
 * Parses the metadata XML of extensions into their metadata maps.
 */
public interface IExtensionInfoMetadataParser {

   void parse(Iterable<ExtensionInfo> extensions, Map<String, PropertyInfo> configuredProperties);
}
