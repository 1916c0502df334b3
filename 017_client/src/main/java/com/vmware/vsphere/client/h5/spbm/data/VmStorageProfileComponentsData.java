package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * A data container for a single VMStorageProfile component.
 *
 */
@Dto
public class VmStorageProfileComponentsData {
   // The following are available if the component can be mapped to a virtual disk
   public String diskId;
   public String name;
   public Profile profile;
   // True/false if the user has permissions to view the profile, undefined if SPBM is not available.
   public Boolean isProfileRestricted;
   /**
    * Size in bytes, boxed so it can be null when no disk maps to the component.
    */
   public Long diskSizeInB;


   // Datastore-specific data (if available):
   public ManagedObjectReference dsMor;
   /**
    * Left null when datastore data is unavailable, like the other datastore fields below.
    */
   public String dsName;
   public String dsType;
   public String formattedDsType; // Datastore type formatted by data-access&descriptions component.


   // Vm Home-specific data:
   public Boolean isVmHome = false;
   /**
    * Readers should branch on isVmHome, since each kind leaves the other kind's field null.
    */
   public VirtualDisk virtualDisk; // null for components representing vmhome.
   public String vmHomePath; // null for components representing disks.
}
