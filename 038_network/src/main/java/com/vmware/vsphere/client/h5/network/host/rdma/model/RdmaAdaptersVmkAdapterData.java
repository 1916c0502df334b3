package com.vmware.vsphere.client.h5.network.host.rdma.model;

/**
 * Contains transformed data for the vmk that are bound to RDMA adapter
 */
public class RdmaAdaptersVmkAdapterData implements Comparable<RdmaAdaptersVmkAdapterData> {
   // Example vmk2
   public String vmkAdapter;
   // Example: vmotion, faultTolerance
   public String netStack;
   // Example 203.0.113.1
   public String ipAddress;

   /**
    * Plain string order on vmkAdapter, so "vmk10" sorts before "vmk2". Null names sort after all
    * others, and two nulls are equal.
    */
   @Override
   public int compareTo(RdmaAdaptersVmkAdapterData vmkData) {
      if (this.vmkAdapter != null && vmkData.vmkAdapter != null) {
         return this.vmkAdapter.compareTo(vmkData.vmkAdapter);
      } else if (this.vmkAdapter == null && vmkData.vmkAdapter == null) {
         return 0;
      } else if (this.vmkAdapter != null) {
         return -1;
      } else {
         return 1;
      }
   }
}
