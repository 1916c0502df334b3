package com.vmware.vsphere.client.util.envbrowser;

import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Queries of an environment browser.
 */
public class EnvironmentBrowserUtil {

   private EnvironmentBrowserUtil() {
   }

   /**
    * Returns the configuration target of the browser's compute resource, limited to what the
    * query spec asks for.
    *
    * @param browser the environment browser
    * @param host the host to describe; null for the whole compute resource
    * @param spec which parts of the target to include
    * @return the configuration target
    */
   public static ConfigTarget queryConfigTarget(EnvironmentBrowser browser,
         ManagedObjectReference host, EnvironmentBrowser.ConfigTargetQuerySpec spec) {
      return browser.queryConfigTargetSpec(host, spec);
   }
}
