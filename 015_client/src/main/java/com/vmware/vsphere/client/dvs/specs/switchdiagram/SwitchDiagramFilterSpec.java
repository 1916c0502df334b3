/*
 * Selects what the switch diagram loads by port keys, port groups, hosts and virtual machines,
 * with flags that narrow the result.
 */
package com.vmware.vsphere.client.dvs.specs.switchdiagram;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class SwitchDiagramFilterSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String[] portKeys;
   /**
    * Defaults to -1, not 0, and numberOfHosts below uses the same default.
    */
   public int numberOfPortGroups = -1;
   public ManagedObjectReference[] portGroups;
   public int numberOfHosts = -1;
   public ManagedObjectReference[] hosts;
   public ManagedObjectReference[] vms;
   /**
    * This flag and the two flags below all default to false.
    */
   public boolean includeOnlyNonEmptyPortgroups = false;
   public ManagedObjectReference[] portgroupsForVmLoading;
   public boolean includeStandaloneVmsData = false;
   public boolean includeOnlyVmsData = false;
}
