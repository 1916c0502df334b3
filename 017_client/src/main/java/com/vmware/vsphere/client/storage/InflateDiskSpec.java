package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class InflateDiskSpec {
   public ManagedObjectReference sourceDatacenter;
   // This is the file path, which the VirtualDiskManager.inflateVirtualDisk_Task should inflate to.
   public String targetFile;
   /**
    * Defaults to false; the explicit initializer matches the primitive default.
    */
   public boolean waitTaskToComplete = false;
}
