package com.vmware.vsphere.client.dscluster;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.storagedrs.rules.IntraVmAffinity;

/**
 * Per-VM SDRS settings for a datastore cluster. An automation level of ClusterDefault means the VM
 * follows the cluster's own level instead of overriding it.
 */
public class VmOverrideData {
   public enum SdrsAutomationLevel {
      /**
       * Perform automated placement/migration.
       */
      Automated,
      /**
       * Manual placement/migration.
       */
      Manual,
      /**
       * Do not include the VM in Storage Distributed Resource Scheduling.
       */
      Disabled,
      /**
       * Automation level of the cluster. 
       */
      ClusterDefault
   }   

   public ManagedObjectReference vmSor;
   public String vmName;
   public boolean isPrimary;

   /**
    * Storage Distributed Resource Scheduling(SDRS) Automation Level valid values:
    * - Automated - Perform automated placement/migration.
    * - Manual - Manual placement/migration.
    * - Disabled - Do not include the VM in Storage Distributed Resource Scheduling.
    * - ClusterDefault - Automation level of the cluster. 
    */
   public SdrsAutomationLevel sdrsAutomationLevel;

   /**
    * Whether this VM's disks are kept together, as an SDRS intra-VM rule.
    */
   public IntraVmAffinity intraVmAffinity;
}
