/*
 * Query binding that reads what an LACP upgrade of a distributed switch needs: its name, LACP
 * prerequisite check results, host and port group counts, and the LAG configuration from
 * upgradeLag.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;

/**
 * Upgrade Lacp query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeLacpDvsData {
   @Property(value = "AnyDistributedVirtualSwitch/name")
   public String dvsName;
   @Property(value = "AnyDistributedVirtualSwitch/lacpUpgradePrerequisites")
   public ValidationCheckResult[] prerequisiteCheckResults;
   /**
    * The _length suffix asks for the size of the host list, not the hosts themselves, and an
    * Integer may be null.
    */
   @Property(value = "AnyDistributedVirtualSwitch/config/host/_length")
   public Integer hostCount;	      
   /**
    * Counted the same way, over the switch's port groups.
    */
   @Property(value = "AnyDistributedVirtualSwitch/portgroup/_length")
   public Integer portgroupCount;
   @Property(value = "AnyDistributedVirtualSwitch/upgradeLag")
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lagConfig;
}
