/*
 * Carries a datastore's reference, name, free space and type, all set once through the
 * constructor, as a transfer object.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DatastoreCopyItem {

   public ManagedObjectReference ref;
   public String name;
   public long freeSpace;
   public String type;

   /**
    * freeSpace is stored as given, with no unit conversion.
    */
   public DatastoreCopyItem(ManagedObjectReference ref, String name, long freeSpace,
                            String type) {
      super();
      this.ref = ref;
      this.name = name;
      this.freeSpace = freeSpace;
      this.type = type;
   }
}
