/*
 * Compliance summary for one VM: its policy and replication group names, status and oldest check
 * time.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Calendar;

/**
 * Container for VM compliance summary data.
 */
@Dto
public class VmComplianceSummaryData {
   public String[] storagePolicyNames;
   public String complianceStatus;
   public Calendar oldestCheckTime;
   /**
    * This is boxed, so it can be null as well as true or false.
    */
   public Boolean hasSpbmViewPrivilege;
   public String[] replicationGroupNames;
}
