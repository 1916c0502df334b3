/*
 * Static helpers that classify disks and storage profiles as PMem or not, and build a device spec
 * that adds a disk on local PMem storage. A disk counts as PMem when its backing is a
 * LocalPMemBackingInfo. A profile counts as PMem when its ID matches the default PMem profile ID.
 * The four isPmemDisk… predicates cover the four combinations of those two tests, so for any
 * non-null disk exactly one of them returns true. createPmemDeviceSpec attaches the same default
 * profile that the predicates test for.
 */
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDiskImpl;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption;

public class PmemUtil {

   /**
    * The ID that marks a profile as PMem; isPmemProfile compares it case-insensitively.
    */
   @VisibleForTesting
   public static final String PMEM_DEFAULT_STORAGE_PROFILE_ID = "c268da1b-b343-49f7-a468-b1deeb7078e0";
   private static final String PMEM_DATASTORE_TYPE = "PMEM";

   private PmemUtil() {
   }

   /**
    * Returns a new instance of ProfileSpec[] that is populated with default PMem
    * storage profile.
    *
    * @return an instance of ProfileSpec[].
    */
   public static ProfileSpec[] createDefaultPmemProfile() {
      DefinedProfileSpecImpl newSpec = new DefinedProfileSpecImpl();
      newSpec.setProfileId(PMEM_DEFAULT_STORAGE_PROFILE_ID);
      ProfileSpec pmemProfile = newSpec;
      return new ProfileSpec[] {
         pmemProfile
      };
   }

   public static boolean isPmemProfile(String profileId) {
      // A null profileId yields false, since equalsIgnoreCase(null) is false.
      return PMEM_DEFAULT_STORAGE_PROFILE_ID.equalsIgnoreCase(profileId);
   }

   /**
    * True as soon as any DefinedProfileSpec entry has the PMem ID; a null array gives false, and
    * other ProfileSpec subtypes and null entries fail the instanceof test and are skipped.
    */
   public static boolean isPmemProfile(ProfileSpec[] profile) {
      if (profile == null) {
         return false;
      }
      for (ProfileSpec spec : profile) {
         if (spec instanceof DefinedProfileSpec) {
            DefinedProfileSpec profileSpec = (DefinedProfileSpec) spec;
            if (isPmemProfile(profileSpec.getProfileId())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true if the datastore type is PMEM. Returns false otherwise.
    */
   public static boolean isPmemDatastoreType(String dsType) {
      return PMEM_DATASTORE_TYPE.equalsIgnoreCase(dsType);
   }

   /**
    * Dereferences disk, so a null disk throws NullPointerException in all four predicates below.
    */
   private static boolean isPmemDisk(VirtualDisk disk) {
      return disk.getBacking() instanceof VirtualDisk.LocalPMemBackingInfo;
   }

   /**
    * Upgrade means a non-PMem backing moving to the PMem profile.
    */
   public static boolean isPmemDiskUpgrade(VirtualDisk sourceDisk, String newProfile) {
      if (!isPmemDisk(sourceDisk) && isPmemProfile(newProfile)) {
         return true;
      }
      return false;
   }

   /**
    * Downgrade means a PMem backing moving to any other profile, including a null profile ID.
    */
   public static boolean isPmemDiskDowngrade(VirtualDisk sourceDisk, String newProfile) {
      if (isPmemDisk(sourceDisk) && !isPmemProfile(newProfile)) {
         return true;
      }
      return false;
   }

   public static boolean isPmemDiskKeepSame(VirtualDisk sourceDisk, String newProfile) {
      if (isPmemDisk(sourceDisk) && isPmemProfile(newProfile)) {
         return true;
      }
      return false;
   }

   /**
    * True when neither side involves PMem.
    */
   public static boolean isNonPmemDiskProfileChange(VirtualDisk sourceDisk, String newProfile) {
      if (!isPmemDisk(sourceDisk) && !isPmemProfile(newProfile)) {
         return true;
      }
      return false;
   }

   /**
    * Generates a PMem device spec.
    *
    * @param disk
    * Virtual Disk.
    * @return a virtual device spec.
    */
   public static VirtualDeviceSpec createPmemDeviceSpec(VirtualDisk disk) {
      // New PMem backing with persistent disk mode, replacing whatever backing the caller's disk
      // had.
      VirtualDisk.LocalPMemBackingInfo backing = new VirtualDiskImpl.LocalPMemBackingInfoImpl();
      backing.setDiskMode(VirtualDiskOption.DiskMode.persistent.name());
      backing.setFileName("");

      VirtualDeviceSpec spec = new VirtualDeviceSpecImpl();
      spec.setOperation(VirtualDeviceSpec.Operation.add);
      spec.setFileOperation(VirtualDeviceSpec.FileOperation.create);
      spec.setDevice(disk);
      // Mutates the caller's disk object, so the caller sees the new backing after this returns.
      disk.setBacking(backing);

      // Each call builds a fresh profile array.
      spec.setProfile(PmemUtil.createDefaultPmemProfile());
      return spec;
   }
}
