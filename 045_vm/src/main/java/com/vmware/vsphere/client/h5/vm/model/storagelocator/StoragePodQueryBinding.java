/*
 * Data Layer query binding for StoragePod objects, filled from the annotated property paths. The
 * factory reads the summary's name, capacity and free space, and treats a null drsEnabled as
 * false.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.StoragePod;

@QueryBinding("StoragePod")
public final class StoragePodQueryBinding extends IdentifiableQueryBinding {

   /**
    * Summary of the storage pod.
    */
   @Property("StoragePod/summary")
   public StoragePod.Summary summary;

   /**
    * Whether the storage pod has DRS enabled
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean drsEnabled;

}
