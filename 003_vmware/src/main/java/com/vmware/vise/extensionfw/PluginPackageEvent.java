package com.vmware.vise.extensionfw;

/**
 * Plug-in packages were registered or unregistered.
 */
public class PluginPackageEvent {
}
