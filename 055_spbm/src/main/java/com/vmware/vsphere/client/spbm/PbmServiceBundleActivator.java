/*
 * Registers the PBM VMODL binding package when the activator is constructed. The constructor swaps
 * the thread's context class loader for the loader of the PBM binding classes, initializes the
 * context, then restores the previous loader.
 */
package com.vmware.vsphere.client.spbm;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bundle Activator for {@link PbmService}. The main functionality of this class
 * is to initialize VMODL context.
 */
public class PbmServiceBundleActivator {

   private static final Log _logger =
         LogFactory.getLog(PbmServiceBundleActivator.class);

   /**
    * Creating a new bundle activator
    */
   public PbmServiceBundleActivator() {
      // Initialize binding types
      ClassLoader bundleClassLoader = ServiceInstance.class.getClassLoader();
      ClassLoader currentClassLoader =
            Thread.currentThread().getContextClassLoader();
      try {
         // Set before initContext so initialization runs with the loader that holds the PBM
         // binding classes.
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         VmodlContext.initContext(new String[] { "com.vmware.vim.binding.pbm" });
      } catch (VmodlAlreadyLoadedException ex) {
         _logger.info("The vmodl context is already loaded.");
      } catch (Exception ex) {
         _logger.error("Failed to init vmodl context. ", ex);
      } finally {
         // Restored in finally so the caller's loader is back whether initialization succeeds, was
         // already loaded, or fails.
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }
   }
}
