package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

import java.util.HashMap;

/**
 * Disk placement of one VM. Every map is keyed by the disk's device id, so the same key links a
 * disk's datastore, pod, DRS flag and names.
 */
public class DiskLocationInfo {
   @optional
   public ManagedObjectReference vm;

   /**
    * Disks and their current datastores, keyed by their deviceId
    */
   public HashMap<Integer, ManagedObjectReference> datastoreByDiskId =
      new HashMap<>();

   /**
    * Disks and their current podStorage, keyed by their deviceId
    */
   public HashMap<Integer, ManagedObjectReference> storagePodByDiskId =
      new HashMap<>();

   /**
    * drsEnabled by disk id
    */
   public HashMap<Integer, Boolean> drsEnabledByDiskId =
      new HashMap<>();

   public HashMap<Integer, String> diskNameByDiskId =
      new HashMap<>();

   public HashMap<Integer, String> pmemDiskNameByDiskId =
      new HashMap<>();
}
