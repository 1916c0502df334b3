// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.versionId;

/**
 * The API versions of the loaded binding packages. A version class is one of a loaded package; its id is
 * its {@code @versionId} value, else its class name. A version named by namespace and version string has
 * the id {@code namespace/version} and no class.
 */
public final class VmodlVersionMap {

   private static final VmodlVersionMap MAP = new VmodlVersionMap();

   private VmodlVersionMap() {
   }

   /** Gives the version map of the process' context. */
   public static final class Factory {

      private Factory() {
      }

      public static VmodlVersionMap getVmodlVersionMap() {
         return MAP;
      }
   }

   /** The version of that version class, or null when its package is not loaded. */
   public VmodlVersion getVersion(Class<?> versionClass) {
      if (VmodlContext.getContext().getVmodlTypeMap().getVmodlType(versionClass) == null) {
         return null;
      }
      versionId id = versionClass.getAnnotation(versionId.class);
      return new VmodlVersion(versionClass, id != null ? id.value() : versionClass.getName());
   }

   public VmodlVersion findVersion(String namespace, String version) {
      return new VmodlVersion(null, namespace + "/" + version);
   }
}
