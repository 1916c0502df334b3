/*
 * Query binding and DTO that collects what a distributed switch upgrade reads: the switch name,
 * its current and supported product specs, and, for network resource control and LACP, the current
 * version, upgrade statistics or LAG config, and prerequisite check results. Each field maps to
 * one property path on the switch.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeStatistics;

@Dto
@QueryBinding("AnyDistributedVirtualSwitch")
public class UpgradeDvsData {

   @Property("AnyDistributedVirtualSwitch/name")
   public String dvsName;

   /**
    * Read from supportedSwitchSpec, while the current spec comes from config/productInfo.
    */
   @Property("AnyDistributedVirtualSwitch/supportedSwitchSpec")
   public ProductSpec[] supportedSwitchSpec;

   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec currentSwitchSpec;

   @Property("AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer currentNiocVersion;

   @Property("AnyDistributedVirtualSwitch/resControlUpgradeStatistics")
   public DvsResControlUpgradeStatistics niocUpgradeStatistics;

   /**
    * Prerequisite results for the resource control upgrade; LACP checks are held separately in
    * lacpPrerequisiteCheckResults.
    */
   @Property("AnyDistributedVirtualSwitch/resControlUpgradePrerequisites")
   public ValidationCheckResult[] niocPrerequisiteCheckResults;

   /**
    * Capability flag from the switch's supported features, distinct from isLacpConfigured; both
    * are boxed and may be null.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability/lacpSupported")
   public Boolean isLacpSupported;

   @Property("AnyDistributedVirtualSwitch/isLacpConfigured")
   public Boolean isLacpConfigured;

   @Property("AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public String currentLacpVersion;

   @Property("AnyDistributedVirtualSwitch/lacpUpgradePrerequisites")
   public ValidationCheckResult[] lacpPrerequisiteCheckResults;

   /**
    * LAG configuration read from the switch's upgradeLag property.
    */
   @Property("AnyDistributedVirtualSwitch/upgradeLag")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lagConfig;
}
