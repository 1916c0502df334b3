/*
 * Counts the hosts in a folder by connection state and maintenance mode, and returns the counts as
 * name/value pairs. The data layer fills hostsConnectionData through the Folder/host relationship.
 * getDashboardData then walks that array once, puts each host into one bucket, and returns five
 * string-valued properties.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vsphere.client.common.model.PropertyValueData;

@QueryBinding("Folder")
@SuppressWarnings("PMD.MethodReturnsInternalArray")
public class HostDashboardData {

   /**
    * Filled by the nested query with one entry per host reached through the folder's host
    * relationship. It may be null, and getDashboardData treats null as zero hosts.
    */
   @NestedQueryBinding
   @Relationship("Folder/host")
   public HostConnectionData[] hostsConnectionData;

   /**
    * Computes the properties related to the host counts.
    */
   public PropertyValueData[] getDashboardData() {
      // Every counter starts at zero, so a null host array still yields all five entries, each
      // with the value "0".
      int hostCount = 0;
      int hostConnectedCount = 0;
      int hostDisconnectedCount = 0;
      int hostNotRespondingCount = 0;
      int hostInMaintenanceCount = 0;

      if (hostsConnectionData != null) {

         hostCount = hostsConnectionData.length;

         // Each host lands in exactly one of three state buckets. Any state that is neither
         // connected nor disconnected falls to the last branch, so connected + disconnected +
         // notResponding equals hostCount. Example: connected, connected in maintenance,
         // disconnected gives counts 3, 2, 1, 0, 1.
         for (int i = 0; i < hostsConnectionData.length; i++) {
            if (hostsConnectionData[i].connectionState == ConnectionState.connected) {
               hostConnectedCount++;

               // Maintenance is counted only inside the connected branch, so
               // hostInMaintenanceCount never exceeds hostConnectedCount.
               if (hostsConnectionData[i].inMaintenanceMode) {
                  hostInMaintenanceCount++;
               }

            } else if (hostsConnectionData[i].connectionState == ConnectionState.disconnected) {
               hostDisconnectedCount++;
            } else { // hostsConnectionData[i].connectionState ==
                     // ConnectionState.notResponding
               hostNotRespondingCount++;
            }
         }
      }

      // Each count becomes a string by concatenation with "", paired with a fixed key name.
      return new PropertyValueData[] {
            PropertyValueData.newInstance("hostCount", hostCount + ""),
            PropertyValueData.newInstance("hostConnectedCount", hostConnectedCount + ""),
            PropertyValueData.newInstance("hostDisconnectedCount", hostDisconnectedCount + ""),
            PropertyValueData.newInstance("hostNotRespondingCount", hostNotRespondingCount + ""),
            PropertyValueData.newInstance("hostInMaintenanceCount", hostInMaintenanceCount + "")
      };
   }

}
