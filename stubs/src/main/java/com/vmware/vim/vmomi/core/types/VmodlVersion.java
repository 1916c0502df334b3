// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.types;

/** A version of a binding API: its id and, where the bindings declare one, its version class. */
public class VmodlVersion {

   private final Class<?> versionClass;
   private final String versionId;

   VmodlVersion(Class<?> versionClass, String versionId) {
      this.versionClass = versionClass;
      this.versionId = versionId;
   }

   public Class<?> getVersionClass() {
      return versionClass;
   }

   public String getVersionId() {
      return versionId;
   }

   @Override
   public String toString() {
      return versionId;
   }
}
