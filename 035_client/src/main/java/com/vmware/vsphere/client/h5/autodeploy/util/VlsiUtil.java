/*
 * Creates typed VLSI stubs for a managed object while the thread's context class loader is
 * temporarily replaced by a given bundle loader. It returns null instead of throwing when stub
 * creation fails.
 */
package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class related to VLSI
 */
public class VlsiUtil {
   private static final Log _logger = LogFactory.getLog(VlsiUtil.class);

   public static <T extends ManagedObject> T createStub(Class<T> typeClass,
         ManagedObjectReference mor, Client client, ClassLoader bundleClassLoader) {
      T stub = null;
      // Saved so the calling thread gets its own context loader back after the call.
      ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         stub = client.createStub(typeClass, mor);
      } catch (VmodlAlreadyLoadedException e) {
         // ignored; null is returned
      } catch (Exception ex) {
         // Any other failure is logged with the type's simple name and, like the case above,
         // leaves the result null, so callers must check for null.
         _logger.error(String.format("Error while creating stub for type: \"%s\".", typeClass.getSimpleName()), ex);
      } finally {
         // ensure that class loader is reset to its original value
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }

      return stub;
   }
}
