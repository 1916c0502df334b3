/*
 * Flat DTO pairing a named VM entry and its storage policy with compliance status, last check time
 * and failure details.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Calendar;

@Dto
public class VmStorageProfilesData {
   /**
    * Constants for the type field, which is a plain String and accepts other values too.
    */
   public static final String VM_TYPE_HOME = "vmHome";
   public static final String VM_TYPE_DISK = "vmDisk";
   public String type;
   public String name;
   public String storagePolicy;
   public String complianceStatus;
   public Calendar lastChecked;
   public SpbmComplianceFailure[] complianceFailures;
}
