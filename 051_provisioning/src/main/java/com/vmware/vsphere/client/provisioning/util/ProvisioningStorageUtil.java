package com.vmware.vsphere.client.provisioning.util;

import com.vmware.vcenter.ovf.DatastoreDiskGroup;

import java.util.List;

/**
 * Lookups in the disk groups of an OVF package's storage mapping.
 */
public final class ProvisioningStorageUtil {
   /** The id of the disk group the wizard adds for the disks of no group. */
   public static final String SYSTEM_DISK_GROUP_ID = "ngcArtificialSystemDiskGroup";

   private ProvisioningStorageUtil() {
   }

   /**
    * @return the index of the system disk group, -1 when there is none
    */
   public static int findSystemDiskGroupIndex(List<DatastoreDiskGroup> diskGroups) {
      if (diskGroups != null) {
         for (int i = 0; i < diskGroups.size(); i++) {
            if (diskGroups.get(i) != null && SYSTEM_DISK_GROUP_ID.equals(diskGroups.get(i).getId())) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * @return the disk group of the id, null when there is none
    */
   public static DatastoreDiskGroup findDiskGroupById(List<DatastoreDiskGroup> diskGroups, String id) {
      if (diskGroups != null && id != null) {
         for (DatastoreDiskGroup diskGroup : diskGroups) {
            if (diskGroup != null && id.equals(diskGroup.getId())) {
               return diskGroup;
            }
         }
      }
      return null;
   }
}
