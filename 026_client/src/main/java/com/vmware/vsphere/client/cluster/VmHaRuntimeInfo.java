/*
 * Holds two counts: VMs that are protected and VMs that are not.
 */
package com.vmware.vsphere.client.cluster;

public class VmHaRuntimeInfo {

   public int protectedVmsCount;
   public int notProtectedVmCount;

}
