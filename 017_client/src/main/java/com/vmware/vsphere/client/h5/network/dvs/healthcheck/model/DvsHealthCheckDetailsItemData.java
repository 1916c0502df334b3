/*
 * Holds one row of health check details for an uplink: display strings for VLAN, MTU and teaming
 * status, plus the host reference, sortable by uplink name.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsHealthCheckDetailsItemData implements
      Comparable<DvsHealthCheckDetailsItemData> {

   // Data visible in the UI:
   public String hostName;
   public String uplinkName;
   public String pnicName;
   public String vlanTrunk;
   public String vlanStatus;
   public String vlanStatusIcon;
   
   public String mtuStatus;
   public String mtuStatusIcon;
   
   public String teamingStatus;
   public String teamingStatusIcon;
   
   public String ipHashDetails;
   
   // Additional data:
   public ManagedObjectReference hostMor;

   @Override
   public int compareTo(DvsHealthCheckDetailsItemData o) {
      // Orders by uplinkName and places rows without a name after named ones; for example
      // "uplink1" sorts before null, and two nulls compare equal.
      if (this.uplinkName != null && o.uplinkName != null) {
         return this.uplinkName.compareTo(o.uplinkName);
      } else if (this.uplinkName == null && o.uplinkName == null) {
         return 0;
      } else if (this.uplinkName != null) {
         return -1;
      } else {
         return 1;
      }
   }
   
}
