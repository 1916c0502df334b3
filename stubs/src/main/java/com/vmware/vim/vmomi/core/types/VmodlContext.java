// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

/**
 * The binding packages known to the clients of this process. Packages are added (each at most once);
 * their managed-object types then resolve by wire name in the {@link VmodlTypeMap}.
 */
public final class VmodlContext {

   private static final VmodlContext CONTEXT = new VmodlContext();

   private final VmodlTypeMap typeMap = new VmodlTypeMap();

   private VmodlContext() {
   }

   public static VmodlContext getContext() {
      return CONTEXT;
   }

   public static VmodlContext initContext(String[] packages) {
      return initContext(packages, true);
   }

   /**
    * Adds the packages; fails with {@link VmodlAlreadyLoadedException} when every one of them is
    * loaded already.
    */
   public static VmodlContext initContext(String[] packages, boolean additive) {
      if (!CONTEXT.typeMap.addPackages(packages)) {
         throw new VmodlAlreadyLoadedException(String.join(", ", packages) + " already loaded");
      }
      return CONTEXT;
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return typeMap;
   }
}
