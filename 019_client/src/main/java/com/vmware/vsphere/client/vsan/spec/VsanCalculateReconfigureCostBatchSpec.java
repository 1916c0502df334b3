/*
 * Batches several reconfigure-cost specs into one request.
 */
package com.vmware.vsphere.client.vsan.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

@data
public class VsanCalculateReconfigureCostBatchSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VsanCalculateReconfigureCostSpec[] specs;
   /**
    * As a primitive boolean, this field defaults to false when unset, despite being marked
    * optional.
    */
   @optional
   public boolean ignoreSatisfiability;
}
