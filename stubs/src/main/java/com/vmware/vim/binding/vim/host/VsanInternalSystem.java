// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Both queries take batches plus an ignoreSatisfiability flag and return PolicySatisfiability
 * entries holding a uuid, a satisfiable flag and a PolicyCost.
 */
public interface VsanInternalSystem extends ManagedObject {
   VsanInternalSystem.PolicySatisfiability[] canProvisionObjects(VsanInternalSystem.NewPolicyBatch[] npbs, boolean ignoreSatisfiability);
   VsanInternalSystem.PolicySatisfiability[] reconfigurationSatisfiable(VsanInternalSystem.PolicyChangeBatch[] pcbs, boolean ignoreSatisfiability);

   public static class NewPolicyBatch extends DataObject {
      private static final long serialVersionUID = 1L;

      public long[] size;
      public String policy;
   }

   public static class PolicyChangeBatch extends DataObject {
      private static final long serialVersionUID = 1L;

      public String[] uuid;
      public String policy;
   }

   public static class PolicyCost extends DataObject {
      private static final long serialVersionUID = 1L;

      public long changeDataSize;
      public long currentDataSize;
      public long changeFlashReadCacheSize;
      public long currentFlashReadCacheSize;
      public long copyDataSize;
      public long tempDataSize;
      public float diskSpaceToAddressSpaceRatio;
   }

   public static class PolicySatisfiability extends DataObject {
      private static final long serialVersionUID = 1L;

      public String uuid;
      public boolean isSatisfiable;
      public VsanInternalSystem.PolicyCost cost;
   }
}
