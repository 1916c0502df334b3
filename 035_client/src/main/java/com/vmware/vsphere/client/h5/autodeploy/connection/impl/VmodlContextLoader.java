package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class used for loading the VMODL Context.
 */
public class VmodlContextLoader {

   private static final Log _logger = LogFactory.getLog(VmodlContextLoader.class);

   /**
    * Root packages containing the VMODL type definitions
    */
   private final String[] _vmodlPackageRoots;

   /**
    * Classloader responsible for loading the VMODL type definitions
    */
   private final ClassLoader _bundleClassLoader;

   /**
    * Standard constructor
    *
    * @param vmodlPackageRoots array of root packages containing VMODL type definitions
    * @param bundleClass bundle specific class whose class loader loads the VMODL types
    */
   public VmodlContextLoader(String[] vmodlPackageRoots, Class bundleClass) {
      Preconditions.checkNotNull(vmodlPackageRoots);
      // At least one package root is required; an empty array throws IllegalArgumentException.
      Preconditions.checkArgument(vmodlPackageRoots.length > 0);
      Preconditions.checkNotNull(bundleClass);

      _vmodlPackageRoots = vmodlPackageRoots;
      _bundleClassLoader = bundleClass.getClassLoader();
   }

   /**
    * Loads the VMODL context using the specified VMODL package roots and
    * {@link ClassLoader}
    */
   public void loadVmodlContext() {
      // Saved so the finally block can restore it; otherwise the calling thread would keep the
      // bundle's class loader.
      ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

      try {
         // Load the vmodl types through the bundle's class loader
         Thread.currentThread().setContextClassLoader(_bundleClassLoader);

         VmodlContext.initContext(_vmodlPackageRoots);
      } catch (VmodlAlreadyLoadedException e) {
         // Vmodl context has already been loaded, no need to log
      } catch(Exception ex) {
         // Any other failure is logged and swallowed, so callers cannot tell it apart from
         // success.
         _logger.error(
            String.format(
               "Error when loading vmodl types in root packages: \"%s\".",
               (Object[]) _vmodlPackageRoots),
            ex);
      } finally {
         // Runs on every path, including the already-loaded case.
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }
   }

}
