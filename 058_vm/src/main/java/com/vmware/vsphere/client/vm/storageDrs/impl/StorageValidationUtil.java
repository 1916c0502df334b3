/*
 * Validates the destination storage in a RelocateSpec against per-disk location info and records
 * each problem as a MethodFault with a localized message. The VM's own files share the per-disk
 * maps with real disks under the id VMX_DISK_ID. The two Result-returning checks fill a fault list
 * and pass it to newResult, so a null Result means no problem was found. One flags pod
 * destinations that clash with a datastore chosen inside a DRS-enabled pod; the other flags
 * destinations equal to the current location.
 */
package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.migration.impl.DiskLocationInfo;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;

public class StorageValidationUtil {

   /**
    * Map key standing for the VM's configuration files rather than a disk.
    */
   private static int VMX_DISK_ID = -1;

   /**
    * Checks whether specified destination storage has or do not have DRS enabled for the Storage
    * Pods.
    * 
    * @param spec
    * @param newDiskLocation
    * @return result Containing faults for each disk for which destination storage is of StorageType 
    * and their corresponding Storage Pods has DRS disabled. Can be null.
    */
   public static Result checkForDisabledStoragePods(RelocateSpec spec,
         DiskLocationInfo newDiskLocation) {

      // Pods holding a datastore picked directly, for the VM files or any disk, whose DRS flag is
      // true; with none there is nothing to clash, so the check passes with null.
      ArrayList<ManagedObjectReference> podsToDisableDrs = collectPodToDisableDrs(spec,
            newDiskLocation);
      if (podsToDisableDrs.isEmpty()) {
         return null;
      }

      ArrayList<MethodFault> faults = new ArrayList<MethodFault>();
      MethodFault error;

      // Check the destination vm storage
      if (ManagedObjectUtil.isOfType(spec.datastore, StoragePod.class)
            && podsToDisableDrs.contains(spec.datastore)) {
         // The VM files target a whole pod that another destination already reaches through one of
         // its datastores, so a specific datastore is required.
         error = newMethodFault(Util.getLocalizedString("error.vmStorageShouldBeDatastore"));
         faults.add(error);
      }

      // Check the destination disk storage
      if (spec.disk != null) {
         for (RelocateSpec.DiskLocator disk : spec.disk) {
            // Same rule per disk: if disk 2000 goes to datastore A in DRS-enabled pod P and disk
            // 2001 targets P itself, disk 2001 gets a fault.
            if (ManagedObjectUtil.isOfType(disk.datastore, StoragePod.class)
                  && podsToDisableDrs.contains(disk.datastore)) {
               String diskName = newDiskLocation.diskNameByDiskId.get(disk.diskId);
               error = newMethodFault(String.format(
                     Util.getLocalizedString("error.diskStorageShouldBeDatastore"), diskName));
               faults.add(error);
            }
         }
      }

      // Faults may still be empty when no destination targets a collected pod; null is then
      // returned.
      Result retVal = newResult(faults, newDiskLocation.vm, spec.host);
      return retVal;
   }

   private static ArrayList<ManagedObjectReference> collectPodToDisableDrs(RelocateSpec spec,
         DiskLocationInfo newDiskLocation) {

      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      ManagedObjectReference storagePod = null;

      if (ManagedObjectUtil.isOfType(spec.datastore, Datastore.class)) {
         Boolean value = newDiskLocation.drsEnabledByDiskId.get(VMX_DISK_ID);
         // Unboxing needs a DRS flag in the map for every datastore destination, including
         // VMX_DISK_ID; a missing entry throws NullPointerException.
         boolean drsEnabled = value;
         if (drsEnabled) {
            // A pod shared by several destinations is added once per destination; the caller only
            // uses contains, so duplicates do no harm.
            storagePod = newDiskLocation.storagePodByDiskId.get(VMX_DISK_ID);
            result.add(storagePod);
         }
      }

      if (spec.disk == null) {
         return result;
      }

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
    * Checks that destination storage is not the same as the current one.
    * 
    * @param spec
    * @param currentLocation
    * @param podsOnly
    * @return Returns the aggregated faults for each disk of the virtual machine and vm itself.
    */
   public static Result checkStorageIsDifferent(RelocateSpec spec,
         DiskLocationInfo currentLocation, boolean podsOnly) {

      ArrayList<MethodFault> faults = new ArrayList<MethodFault>();

      // The private overload appends to the list; the VM and host of the result come from
      // currentLocation and the spec.
      checkStorageIsDifferent(spec, currentLocation, faults, podsOnly);

      Result retVal = newResult(faults, currentLocation.vm, spec.host);
      return retVal;
   }

   /**
    * Checks that destination storage is not the same as the current one.
    * 
    * @param destinationSpec
    * @param currentLocation
    * @param faults
    * @param podsOnly
    */
   private static void checkStorageIsDifferent(RelocateSpec destinationSpec,
         DiskLocationInfo currentLocation, ArrayList<MethodFault> faults, boolean podsOnly) {
      ManagedObjectReference newStorage = null;
      MethodFault error;
      String errorText = null;
      boolean isStoragePod = false;

      newStorage = destinationSpec.datastore;
      // Compares the VM files' target with their current datastore or pod, whichever kind the
      // target is.
      if (!isDiskLocationChanged(VMX_DISK_ID, newStorage, currentLocation)) {
         isStoragePod = ManagedObjectUtil.isOfType(newStorage, StoragePod.class);

         errorText = isStoragePod ? "error.vmStoragePodNotChanged" : "error.vmStorageNotChanged";
         // Equivalent to !podsOnly || isStoragePod: with podsOnly true an unchanged datastore adds
         // nothing, while an unchanged pod still adds error.vmStoragePodNotChanged.
         if (!podsOnly || (podsOnly && isStoragePod)) {
            error = newMethodFault(Util.getLocalizedString(errorText));
            faults.add(error);
         }
      }

      if (destinationSpec.disk == null) {
         return;
      }

      for (RelocateSpec.DiskLocator disk : destinationSpec.disk) {
         newStorage = disk.datastore;
         // Same check per disk, with the disk name filled into the message.
         if (!isDiskLocationChanged(disk.diskId, newStorage, currentLocation)) {
            String diskName = currentLocation.diskNameByDiskId.get(disk.diskId);
            isStoragePod = ManagedObjectUtil.isOfType(newStorage, StoragePod.class);

            errorText = isStoragePod ? "error.diskStoragePodNotChanged" : "error.diskStorageNotChanged";
            if (!podsOnly || (podsOnly && isStoragePod)) {
               error = newMethodFault(String.format(Util.getLocalizedString(errorText), diskName));
               faults.add(error);
            }
         }
      }
   }

   private static MethodFault newMethodFault(String message) {
      MethodFault methodFault = new MethodFault();
      methodFault.setMessage(message);
      return methodFault;
   }

   private static Result newResult(ArrayList<MethodFault> faults, ManagedObjectReference vm,
         ManagedObjectReference host) {
      // Returning null instead of an empty Result is what lets callers read null as passing.
      if (faults == null || faults.isEmpty()) {
         return null;
      }

      MethodFault[] faultsArray = (MethodFault[]) ArrayUtil.toArray(faults, MethodFault.class);

      Result retVal = new Result();
      retVal.vm = vm;
      retVal.host = host;
      retVal.error = faultsArray;
      return retVal;
   }

   /**
    * True as soon as the VM files or any single disk has a destination; otherwise false.
    */
   public static Boolean isStorageSpecified(RelocateSpec spec) {
      if (spec.datastore != null) {
         return true;
      }

      if (spec.disk != null) {
         for (RelocateSpec.DiskLocator disk : spec.disk) {
            if (disk.datastore != null) {
               return true;
            }
         }
      }
      return false;
   }

   public static Boolean isDiskLocationChanged(int diskId, ManagedObjectReference newStorage,
         DiskLocationInfo currentLocation) {

      ManagedObjectReference oldStorage = null;
      // Reads the current location of the same kind as newStorage: for disk 2000 on datastore A in
      // pod P, a target of P compares P with P and reports no change.
      if (ManagedObjectUtil.isOfType(newStorage, Datastore.class)) {
         oldStorage = currentLocation.datastoreByDiskId.get(diskId);
      } else if (ManagedObjectUtil.isOfType(newStorage, StoragePod.class)) {
         oldStorage = currentLocation.storagePodByDiskId.get(diskId);
      }

      Boolean unchaged = ManagedObjectUtil.areEqual(newStorage, oldStorage);
      return !unchaged;
   }
}
