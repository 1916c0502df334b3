/*
 * Query binding that reads a distributed switch's LACP state: whether switch operations and
 * multiple LACP groups are supported, and its current LACP API version.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Upgrade Lacp query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeLacpActionData {
   /**
    * Primitive booleans stay false if the property is never set.
    */
   @Property(value = "AnyDistributedVirtualSwitch/capability/dvsOperationSupported")
   public transient boolean dvsOperationSupported;
   @Property(value = "AnyDistributedVirtualSwitch/capability/featuresSupported/lacpCapability/multiLacpGroupSupported")
   public transient boolean multiLacpGroupSupported;
   @Property(value = "AnyDistributedVirtualSwitch/config/lacpApiVersion")
   public transient String lacpApiVersion;
}
