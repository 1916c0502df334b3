package com.vmware.vsphere.client.h5.storage.spec;

import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * This class provides context/data to be used for updating the
 * reclamation rate on a capable VMFS datastore resource.
 */

@Dto
public class UpdateVmfsUnmapBandwidthSpec {

   /**
    * Holds both the VMFS UUID and the datastore reference. Nothing here checks that they refer to
    * the same volume.
    */
   public String vmfsUuid;

   public ManagedObjectReference datastore;

   public VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec;
}
