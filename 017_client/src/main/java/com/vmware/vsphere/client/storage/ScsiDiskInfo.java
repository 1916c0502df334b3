package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsExtent;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsVolume;

/**
 * Wrapper class with the ScsiDisk parameter, which will be passed to the
 * methods HostStorageSystem.QueryVmfsDatastoreCreateOptions and HostVmfsConfigManager.expandVmfsDatastore.
 */
public class ScsiDiskInfo {
   public ScsiDisk disk;
   public int lun;
   public boolean expandable;
   public String vmfsLabel;
   public UnresolvedVmfsExtent unresolvedExtent;
   /**
    * unresolvedExtent, resolveStatus and volumeSignature start null; the primitives lun and
    * expandable default to 0 and false.
    */
   public UnresolvedVmfsVolume.ResolveStatus resolveStatus;
   public String volumeSignature;
}
