/*
 * Query binding that reads a distributed switch's NIOC capability: support for network resource
 * management and for resource control version 3, the current management version, and whether
 * switch operations are supported.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Upgrade Nioc query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeNiocActionData {
   @Property(value = "AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceManagementSupported")
   public transient boolean networkResourceManagementSupported;
   @Property(value ="AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability/networkResourceControlVersion3Supported")
   public transient boolean networkResourceControlVer3Supported;
   /**
    * Primitive int, so an unset version reads as 0, whereas the Integer in UpgradeDvsData stays
    * null.
    */
   @Property(value = "AnyDistributedVirtualSwitch/networkResourceManagementVersion")
   public transient int networkResourceManagementVersion;
   @Property(value = "AnyDistributedVirtualSwitch/capability/dvsOperationSupported")
   public transient boolean dvsOperationSupported;
}
