/*
 * Binds a VM's persistent memory reservation amount and its reservation percentage from
 * VirtualMachine properties.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("VirtualMachine")
public class VmPMemReservationUsersData extends VmBaseReservationUsersData {
   @Property("VirtualMachine/pmemReservation")
   public long pmemReservation;

   @Property("VirtualMachine/pmemReservationPercent")
   public double pmemReservationPercent;
}
