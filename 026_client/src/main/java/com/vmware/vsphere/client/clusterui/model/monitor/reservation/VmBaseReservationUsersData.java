/*
 * Common base of the per-VM reservation models, binding each VM's name, primary icon id and label
 * ids. Subclasses add their CPU, memory, PMem or storage fields.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;

/**
 * Base class for virtual machines representation.
 */
public abstract class VmBaseReservationUsersData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/name")
   public String name;

   @Property("VirtualMachine/primaryIconId")
   public String primaryIconId;

   @Property("VirtualMachine/labelIds")
   public String labelIds;
}
