/*
 * Query binding that reads a distributed switch's name, NIOC upgrade statistics and NIOC
 * prerequisite check results, a subset of UpgradeDvsData.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeStatistics;

/**
 * Upgrade Nioc query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeNiocDvsData {
   @Property(value = "AnyDistributedVirtualSwitch/name")
   public String dvsName;
   @Property(value = "AnyDistributedVirtualSwitch/resControlUpgradeStatistics")
   public DvsResControlUpgradeStatistics niocUpgradeStatistics;
   /**
    * Same resControlUpgradePrerequisites path as niocPrerequisiteCheckResults in UpgradeDvsData.
    */
   @Property(value = "AnyDistributedVirtualSwitch/resControlUpgradePrerequisites")
   public ValidationCheckResult[] prerequisiteCheckResults;
}
