package com.vmware.vise.util;

/**
 * An extension object that knows the plug-in that contributes it.
 */
public interface IPluginRef {
   void setPluginRef(String pluginRef);
}
