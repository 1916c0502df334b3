package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.optional;

import java.util.HashMap;

/**
 * Stores information regarding to the disks of a VM.
 */
public class DiskLocationInfo {

   /**
    * Only vm may be absent. The maps are created eagerly, so a new instance has empty maps rather
    * than null ones. All maps are keyed by disk id, and a disk need not appear in every map; for
    * example, only PMem disks appear in pmemDiskNameByDiskId.
    */
   @optional
   public ManagedObjectReference vm;

   /**
    * Contains map with datastoreMoRef for each disk
    */
   public HashMap<Integer, ManagedObjectReference> datastoreByDiskId = new HashMap<Integer, ManagedObjectReference>();

   /**
    * Contains map with storagePodMoRef for each disk
    */
   public HashMap<Integer, ManagedObjectReference> storagePodByDiskId = new HashMap<Integer, ManagedObjectReference>();

   /**
    * Contains map with drsEnabled for each disk
    */
   public HashMap<Integer, Boolean> drsEnabledByDiskId = new HashMap<Integer, Boolean>();
   /**
    * Contains map with disk name for each disk
    */
   public HashMap<Integer, String> diskNameByDiskId = new HashMap<Integer, String>();

   /**
    * Contains map with PMem disk name for each PMem disk
    */
   public HashMap<Integer, String> pmemDiskNameByDiskId = new HashMap<Integer, String>();

}
