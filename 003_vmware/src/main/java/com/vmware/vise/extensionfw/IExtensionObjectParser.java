package com.vmware.vise.extensionfw;

/**
 * Parses the object XML of the extensions of an extension point into their
 * objects.
 */
public interface IExtensionObjectParser {

   void parse(ExtensionPointInfo extensionPointInfo, Iterable<ExtensionInfo> extensions);
}
