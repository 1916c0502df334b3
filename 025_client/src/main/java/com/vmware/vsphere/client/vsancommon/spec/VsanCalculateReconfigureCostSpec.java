/*
 * One reconfigure-cost input, where the VM paths and disk UUIDs are marked optional but the policy
 * is not.
 */
package com.vmware.vsphere.client.vsancommon.spec;

import com.vmware.vim.binding.vmodl.optional;

public class VsanCalculateReconfigureCostSpec {
   @optional
   public String[] vmPaths;
   @optional
   public String[] diskVsanUuids;
   public String policy;
}
