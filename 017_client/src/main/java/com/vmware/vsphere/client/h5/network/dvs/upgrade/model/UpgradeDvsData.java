/*
 * Query binding that reads in one query the state a full distributed switch upgrade needs. That
 * state covers the switch name, current and supported product specs, and NIOC version with upgrade
 * statistics and prerequisite checks. It also covers LACP support, configuration and
 * prerequisites, the multicast filtering mode and the LAG from upgradeLag. Several properties
 * repeat the narrower NIOC and LACP bindings in this package.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeStatistics;

/**
 * Upgrade distributed virtual switch query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeDvsData {
   @Property(value = "AnyDistributedVirtualSwitch/name")
   public String dvsName;
   @Property(value = "AnyDistributedVirtualSwitch/supportedSwitchSpec")
   public ProductSpec[] supportedSwitchSpec;
   @Property(value = "AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec currentSwitchSpec;
   /**
    * Boxed Integer, unlike the int in UpgradeNiocActionData, so an unset version stays null
    * instead of reading as 0.
    */
   @Property(value = "AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public Integer currentNiocVersion;
   @Property(value = "AnyDistributedVirtualSwitch/resControlUpgradeStatistics")
   public DvsResControlUpgradeStatistics niocUpgradeStatistics;
   @Property(value = "AnyDistributedVirtualSwitch/resControlUpgradePrerequisites")
   public ValidationCheckResult[] niocPrerequisiteCheckResults;
   /**
    * Boxed Boolean starts as null, and unboxing it while null throws NullPointerException, so
    * callers check before use.
    */
   @Property(value = "AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability/lacpSupported")
   public Boolean isLacpSupported;
   @Property(value = "AnyDistributedVirtualSwitch/isLacpConfigured")
   public Boolean isLacpConfigured;	
   /**
    * Kept as a String, as lacpApiVersion is in UpgradeLacpActionData.
    */
   @Property(value = "AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public String currentLacpVersion;	
   @Property(value = "AnyDistributedVirtualSwitch/config/multicastFilteringMode")
   public String multicastFilteringMode;	
   @Property(value = "AnyDistributedVirtualSwitch/lacpUpgradePrerequisites")
   public ValidationCheckResult[] lacpPrerequisiteCheckResults;
   /**
    * Same upgradeLag path as lagConfig in UpgradeLacpDvsData.
    */
   @Property(value = "AnyDistributedVirtualSwitch/upgradeLag")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lagConfig;
}
