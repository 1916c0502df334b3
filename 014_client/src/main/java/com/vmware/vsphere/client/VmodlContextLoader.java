package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads VMODL contexts of different packages.
 */
public class VmodlContextLoader {

   private static final Logger logger = LoggerFactory.getLogger(VmodlContextLoader.class);

   /**
    * Handle to the loaded VMODL context.
    */
   protected static VmodlContext vmodlContext;


   /**
    * Initialize VMODL context for a list of packages.
    *
    * @param vmodlPackages List of package names which VMODL context to load.
    * @return vmodlContext
    * @throws Exception if a package fails to register
    */
   public static VmodlContext initContext(String[] vmodlPackages) throws Exception {

      // Packages are registered one at a time so that one already loaded package does not stop the
      // rest.
      for (String vmodlPackage : vmodlPackages) {
         try {
            // The static field keeps the context from the last successful call. With an empty
            // array or no successes, the earlier value is returned, which may be null.
            vmodlContext = VmodlContext.initContext(new String[] {vmodlPackage},true);
            logger.info("VMODL package {} registered", vmodlPackage);
         }
         catch(VmodlAlreadyLoadedException ex) {
            logger.info("VMODL context is already loaded, ignore.");
         }
         catch(Exception ex) {
            // IllegalArgumentException is treated as already registered and skipped; every other
            // exception aborts the loop.
            if(! (ex instanceof IllegalArgumentException)) {
               logger.error("Failed to register VMODL package {}", vmodlPackage);
               throw ex;
            }
            logger.info("VMODL package {} already registered. Skipping.", vmodlPackage);
         }
      }
      return vmodlContext;
   }
}
