package com.vmware.vsphere.client.pbm;

import com.vmware.vim.binding.pbm.ServiceInstance;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator
 */
public class PbmServiceBundleActivator implements BundleActivator {
   public void start(BundleContext context) throws Exception {
      // Use the class loader of the pbm bindings while initializing the
      // context, then restore the original one
      ClassLoader dataClassLoader = ServiceInstance.class.getClassLoader();
      ClassLoader initialClassLoader = Thread.currentThread()
            .getContextClassLoader();
      try {
         // The pbm bindings' loader must be the context loader so the vmodl context can resolve
         // pbm types.
         Thread.currentThread().setContextClassLoader(dataClassLoader);
         // Initialize the pbm vmodl context
         VmodlContext.initContext(new String[] { "com.vmware.vim.binding.pbm" });
      } finally {
         // Restored in finally so the thread keeps its loader even if initialization throws.
         Thread.currentThread().setContextClassLoader(initialClassLoader);
      }
   }

   /**
    * Nothing to undo on stop.
    */
   public void stop(BundleContext context) throws Exception {
   }
}
