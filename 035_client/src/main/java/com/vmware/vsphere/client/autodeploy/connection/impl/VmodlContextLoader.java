/*
 * Initializes the shared vmodl type context from the configured root packages. While it does so,
 * the thread's context class loader is set to the loader of a given class, so type lookup resolves
 * through that class's loader. Repeated calls do no harm because an already-loaded context is
 * ignored.
 */
package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads vmodl types from the specified root packages.
 */
public class VmodlContextLoader {

   private final static Log _logger = LogFactory.getLog(VmodlContextLoader.class);

   private final String[] _vmodlPackageRoots;
   private final ClassLoader _bundleClassLoader;

   public VmodlContextLoader(String[] vmodlPackageRoots, Class bundleClass) {
      Preconditions.checkNotNull(vmodlPackageRoots);
      // At least one root package is required; an empty array fails with IllegalArgumentException.
      Preconditions.checkArgument(vmodlPackageRoots.length > 0);
      Preconditions.checkNotNull(bundleClass);

      _vmodlPackageRoots = vmodlPackageRoots;
      _bundleClassLoader = bundleClass.getClassLoader();
   }

   public void loadVmodlContext() {
      ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

      try {
         // The loader is swapped before initContext runs so the context can resolve types through
         // the bundle's loader.
         Thread.currentThread().setContextClassLoader(_bundleClassLoader);
         VmodlContext.initContext(_vmodlPackageRoots);
      } catch (VmodlAlreadyLoadedException e) {
          // The shared VmodlContext is already loaded; nothing to do.
      } catch (Exception ex) {
         // Other failures are logged and rethrown so callers can tell that loading failed.
         _logger.error(String.format(
               "Error when loading vmodl types in root packages: \"%s\".", (Object[]) _vmodlPackageRoots),
               ex);
         throw new IllegalStateException("Error when loading vmodl types.", ex);
      } finally {
         // The caller's loader is restored in finally, so the thread gets it back whether loading
         // succeeds, was already done, or fails.
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }
   }
}
