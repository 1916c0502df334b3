/*
 * Plain DTO with public fields describing one storage item of a virtual machine, either its home
 * or a disk, with its storage policy, datastore and size.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmStorageProfileComponentsData {
   public Profile profile;
   /**
    * The only field with a default, starting false rather than null; every other field stays null
    * until assigned.
    */
   public Boolean isVmHome = false; 
   public String name;
   public String vmHomePath;
   public String diskId;
   public String dsName;
   public ManagedObjectReference dsMor;
   public Long diskSizeInB;
   public VirtualDisk virtualDisk;
   public String dsType;
   public String formattedDsType;
}
