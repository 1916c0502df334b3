/*
 * Binds a datastore's name and the VMs on it, and totals the disk shares of those VMs.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vsphere.client.drs.model.IdentifiableModelImpl;

@QueryBinding("Datastore")
public class DatastoreStorageVmData extends IdentifiableModelImpl {

   @Property("Datastore/name")
   public String name;
   
   @NestedQueryBinding
   @Relationship("Datastore/vm")
   public VmStorageReservationUsersData[] vms;

   public int getTotalShares() {
      int totalShares = 0;
      // Null VMs, VMs without disks and disks without a shares setting are skipped. Example: disks
      // with 1000 and 2000 shares across two VMs give 3000.
      for (VmStorageReservationUsersData vm : vms) {
         if (vm != null && vm.virtualDisks != null) {
            for (VirtualDisk vd : vm.virtualDisks) {
               if (vd != null && vd.shares != null) {
                  totalShares += vd.shares.getShares();
               }
            }
         }
      }
      return totalShares;
   }
}
