package com.vmware.vise.vim.data.adapter;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;

/**
 * The properties of managed objects in the query library that the manager's model does not hold,
 * derived from those it holds. The start registers the class with the query library.
 */
public final class ManagedObjectDerivedProperties {

   private ManagedObjectDerivedProperties() {
   }

   /**
    * The datastore's type as the storage code names it: a VMFS one with its major version (e.g.
    * "VMFS 6"), any other as its summary gives it (e.g. "NFS41").
    */
   @DerivedProperty("Datastore/specificType")
   public static String getSpecificType(@SourceProperty("Datastore/summary/type") String type,
         @SourceProperty("Datastore/info") Datastore.Info info) {
      if (info instanceof VmfsDatastoreInfo && ((VmfsDatastoreInfo) info).vmfs != null) {
         return type + " " + ((VmfsDatastoreInfo) info).vmfs.majorVersion;
      }
      return type;
   }
}
