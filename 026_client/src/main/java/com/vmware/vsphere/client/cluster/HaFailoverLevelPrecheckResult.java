/*
 * Reports a precheck outcome: the VMs listed as requiring multiple slots, and a total VM count.
 */
package com.vmware.vsphere.client.cluster;

public class HaFailoverLevelPrecheckResult {

   public VmStateAndSlotInfo[] vmsRequiringMultipleSlots;
   public int totalVms;

}
