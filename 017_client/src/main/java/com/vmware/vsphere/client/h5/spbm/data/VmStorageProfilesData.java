package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Calendar;

/**
 * Summary data container for
 * 1. vmHome if the VM has assigned storage profile
 * 2. all virtual disks with assigned profiles
 *
 */
@Dto
public class VmStorageProfilesData {
   /**
    * The two values expected in type; compare against these constants rather than literal strings.
    */
   public static final String VM_TYPE_HOME = "vmHome";
   public static final String VM_TYPE_DISK = "vmDisk";

   // '[<datastore-name>] <vm-relative-path>'
   public String name;

   // 'vmHome' or 'vmDisk'
   public String type;

   public String storagePolicyId;
   public String storagePolicy;
   public String complianceStatus;
   public Calendar lastChecked;
   public SpbmComplianceFailure[] complianceFailures;

}
