package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.migration.impl.DiskLocationInfo;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;

/**
 * It contains some helpful methods to check storage validation errors.
 */
public class StorageValidationUtil {
   /**
    * The disk id under which the location maps keep the VM's own files rather than a virtual disk.
    */
   private static int VMX_DISK_ID = -1;

   /**
    * This method collects a list of storage pods whose storage DRS would be disabled and then
    * checks if the new storage location is any of them.
    */
   public static Result checkForDisabledStoragePods(RelocateSpec spec,
            DiskLocationInfo newDiskLocation) {
      // Collect a list of storage pods whose storage DRS would be disabled
      ArrayList<ManagedObjectReference> podsToDisableDrs = collectPodToDisableDrs(spec,
               newDiskLocation);
      // Null means no fault. A Result is returned only when at least one fault exists.
      if (podsToDisableDrs.isEmpty()) {
         return null;
      }

      ArrayList<MethodFault> faults = new ArrayList<MethodFault>();

      // A storage pod named in the spec is a fault only if it is also in the list of pods whose
      // DRS would be disabled.
      if (ManagedObjectUtil.isOfType(spec.datastore, StoragePod.class)
               && podsToDisableDrs.contains(spec.datastore)) {
         faults.add(newMethodFault(Util.getLocalizedString("error.vmStorageShouldBeDatastore")));
      }

      if (spec.disk != null) {
         for (RelocateSpec.DiskLocator disk : spec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, StoragePod.class)
                     && podsToDisableDrs.contains(disk.datastore)) {
               String diskName = newDiskLocation.diskNameByDiskId.get(disk.diskId);
               faults.add(newMethodFault(
                        String.format(Util.getLocalizedString("error.diskStorageShouldBeDatastore"),
                                 diskName)));
            }
         }
      }

      // create a result object with all faults
      Result retVal = newResult(faults, newDiskLocation.vm, spec.host);

      return retVal;
   }

   /**
    * Go through all locations in the spec that are datastores and collects :
    * <ul>
    * <li>all storage pods for disks with enabled storage DRS</li>
    * </ul>
    */
   private static ArrayList<ManagedObjectReference> collectPodToDisableDrs(RelocateSpec spec,
            DiskLocationInfo newDiskLocation) {

      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      ManagedObjectReference storagePod = null;

      // check VMX disk
      if (ManagedObjectUtil.isOfType(spec.datastore, Datastore.class)) {
         Boolean value = newDiskLocation.drsEnabledByDiskId.get(VMX_DISK_ID);
         boolean drsEnabled = value;
         if (drsEnabled) {
            storagePod = newDiskLocation.storagePodByDiskId.get(VMX_DISK_ID);
            result.add(storagePod);
         }
      }

      // Without per-disk locators, only the VMX location can add a pod.
      if (spec.disk == null) {
         return result;
      }

      // check disks
      for (RelocateSpec.DiskLocator disk : spec.disk) {
         if (ManagedObjectUtil.isOfType(disk.datastore, Datastore.class)) {
            Boolean value = newDiskLocation.drsEnabledByDiskId.get(disk.diskId);
            boolean drsEnabled = value;
            if (drsEnabled) {
               storagePod = newDiskLocation.storagePodByDiskId.get(disk.diskId);
               result.add(storagePod);
            }
         }
      }

      return result;
   }

   /**
    * This method check if all specified storage ar are different from specified current disk location. It check location
    * for virtual machine and also its disks if they exists in the relocate spec.
    */
   public static Result checkStorageIsDifferent(RelocateSpec spec,
            DiskLocationInfo currentLocation, boolean podsOnly) {

      ArrayList<MethodFault> faults = new ArrayList<MethodFault>();
      checkStorageIsDifferent(spec, currentLocation, faults, podsOnly);
      Result retVal = newResult(faults, currentLocation.vm, spec.host);

      return retVal;
   }

   /**
    * This method check if all specified storage ar are different from specified current disk location.
    * It check location for virtual machine and also its disks if they exists in the relocate spec.
    * @param podsOnly - if true, only unchanged storage pods are reported as faults.
    */
   private static void checkStorageIsDifferent(RelocateSpec destinationSpec,
            DiskLocationInfo currentLocation, ArrayList<MethodFault> faults, boolean podsOnly) {

      ManagedObjectReference newStorage = null;
      boolean isStoragePod = false;

      // check VMX disk
      newStorage = destinationSpec.datastore;
      if (!isDiskLocationChanged(VMX_DISK_ID, newStorage, currentLocation)) {
         isStoragePod = ManagedObjectUtil.isOfType(newStorage, StoragePod.class);
         String key = isStoragePod ? "error.vmStoragePodNotChanged" : "error.vmStorageNotChanged";
         // With podsOnly, an unchanged plain datastore is not reported and only unchanged pods
         // are. Without it, both kinds are reported.
         if (!podsOnly || (podsOnly && isStoragePod)) {
            faults.add(newMethodFault(Util.getLocalizedString(key)));
         }
      }

      // check disks
      if (destinationSpec.disk == null) {
         return;
      }

      for (RelocateSpec.DiskLocator disk : destinationSpec.disk) {
         newStorage = disk.datastore;
         if (!isDiskLocationChanged(disk.diskId, newStorage, currentLocation)) {
            // The disk name comes from the current location info, so a disk id missing there gives
            // no name in the message.
            String diskName = currentLocation.diskNameByDiskId.get(disk.diskId);
            isStoragePod = ManagedObjectUtil.isOfType(newStorage, StoragePod.class);
            String key = isStoragePod ? "error.diskStoragePodNotChanged"
                     : "error.diskStorageNotChanged";

            if (!podsOnly || (podsOnly && isStoragePod)) {
               faults.add(newMethodFault(String.format(Util.getLocalizedString(key), diskName)));
            }
         }
      }
   }

   private static MethodFault newMethodFault(String message) {
      MethodFault methodFault = new MethodFault();
      methodFault.setMessage(message);
      return methodFault;
   }

   /**
    * Creates a {@link Result} object if there are any faults in the list, null otherwise.
    */
   private static Result newResult(ArrayList<MethodFault> faults, ManagedObjectReference vm,
            ManagedObjectReference host) {
      // A null or empty fault list yields null, so callers treat null as "no problems".
      if (faults == null || faults.isEmpty()) {
         return null;
      }

      MethodFault[] faultsArray = faults.toArray(new MethodFault[faults.size()]);
      Result retVal = new Result();
      retVal.vm = vm;
      retVal.host = host;
      retVal.error = faultsArray;

      return retVal;
   }

   /**
    * Check if location is specified for the virtual machine files or for any of the disks in the spec.
    */
   public static Boolean isStorageSpecified(RelocateSpec spec) {
      // Only checks that a target is present. Whether it is a datastore or a pod does not matter
      // here.
      if (spec.datastore != null) {
         return true;
      }

      if (spec.disk != null) {
         for (RelocateSpec.DiskLocator disk : spec.disk) {
            if (disk.datastore != null) {
               // disk is specified
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Compares new {@link Datastore}/{@link StoragePod}s with current location for specified disk.
    */
   public static Boolean isDiskLocationChanged(int diskId, ManagedObjectReference newStorage,
            DiskLocationInfo currentLocation) {
      ManagedObjectReference oldStorage = null;
      if (ManagedObjectUtil.isOfType(newStorage, Datastore.class)) {
         oldStorage = currentLocation.datastoreByDiskId.get(diskId);
      } else if (ManagedObjectUtil.isOfType(newStorage, StoragePod.class)) {
         oldStorage = currentLocation.storagePodByDiskId.get(diskId);
      }
      Boolean unchaged = ManagedObjectUtil.areEqual(newStorage, oldStorage);

      return !unchaged;
   }
}
