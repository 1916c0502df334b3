/*
 * Binds switch name, UUID, MTU capability and maximum MTU through annotated property paths;
 * DvpgAddVnicsData nests it through its portgroup-to-switch relationship.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

/**
 * The DataObject provides distributed virtual switch data necessary for the Add VNIC
 * to DVPgroup wizard
 *
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvpgAddVnicsDvsData {
   @Property("AnyDistributedVirtualSwitch/config/name")
   public String dvsName;

   /**
    * Read from the switch capability tree, not its config.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/mtuCapability")
   public VmwareDistributedVirtualSwitch.MtuCapability mtuCapability;

   /**
    * As a primitive int it reads zero, never null, if no value is set.
    */
   @Property("AnyDistributedVirtualSwitch/config/maxMtu")
   public int dvsMaxMtu;

   @Property("AnyDistributedVirtualSwitch/uuid")
   public String dvsUuid;
}
