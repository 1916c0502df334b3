/*
 * Lists the filters and options diagram builders use: portgroup, host and VM selections, port
 * keys, and flags that all default to false.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SwitchDiagramFilterSpec {
   /**
    * Counts default to -1, a value no real count can take, so it marks a count left unset;
    * numberOfHosts below follows the same rule.
    */
   public int numberOfPortGroups = -1;
   public ManagedObjectReference[] portGroups;

   public int numberOfHosts = -1;
   public ManagedObjectReference[] hosts;

   // allow filtering of specific vms
   public ManagedObjectReference[] vms;

   // force the builders to skip the empty portgroups
   public boolean includeOnlyNonEmptyPortgroups = false;

   public ManagedObjectReference[] portgroupsForVmLoading;
   public String[] portKeys;

   public boolean includeStandaloneVmsData = false;

   public boolean includeOnlyVmsData = false;

   public boolean hasNsxPortgroups = false;
}
