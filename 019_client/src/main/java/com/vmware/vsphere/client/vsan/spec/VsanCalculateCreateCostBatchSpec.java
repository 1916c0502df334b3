/*
 * Batches several create-cost specs into one request, with one flag to ignore satisfiability for
 * the whole batch.
 */
package com.vmware.vsphere.client.vsan.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VsanCalculateCreateCostBatchSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VsanCalculateCreateCostSpec[] specs;
   public boolean ignoreSatisfiability;

}
