/*
 * Collects reclamation settings for the given datastores: which unmap modes are supported, the
 * VMFS config option, the bandwidth spec and the priority.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.reclamation;

import com.vmware.vim.binding.vim.host.VmfsVolume;

public class ReclamationOptionsData {
   public DatastoreData[] datastoresData;
   public boolean fixedReclamationSupported;
   public boolean dynamicReclamationSupported;
   public boolean ultralowFixedUnmapSupported;
   public VmfsVolume.ConfigOption vmfsConfigOption;
   public VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec;
   public String reclamationPriority;
}
