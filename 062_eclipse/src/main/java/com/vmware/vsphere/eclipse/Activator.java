package com.vmware.vsphere.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the workbench starts it with the bundle and it hands out the shared
 * instance whose log the configurator writes to.
 */
public class Activator extends AbstractUIPlugin {

   public static final String PLUGIN_ID = "com.vmware.vsphere.plugin_creator";

   private static Activator plugin;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      plugin = null;
      super.stop(context);
   }

   /**
    * Returns the shared instance, or null before the bundle is started.
    */
   public static Activator getDefault() {
      return plugin;
   }
}
