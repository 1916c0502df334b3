package com.vmware.vise.extensionfw;

/**
 * Told when plug-in packages (and so their extensions) are registered or
 * unregistered.
 */
public interface ExtensionListener {

   void handleEvent(PluginPackageEvent event) throws Exception;
}
