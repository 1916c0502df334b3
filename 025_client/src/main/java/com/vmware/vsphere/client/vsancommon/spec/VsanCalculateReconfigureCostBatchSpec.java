/*
 * Batches reconfigure-cost specs; unlike the create batch, its ignoreSatisfiability flag is marked
 * optional.
 */
package com.vmware.vsphere.client.vsancommon.spec;

import com.vmware.vim.binding.vmodl.optional;

public class VsanCalculateReconfigureCostBatchSpec {
   public VsanCalculateReconfigureCostSpec[] specs;
   @optional
   public boolean ignoreSatisfiability;
}
