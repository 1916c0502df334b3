// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceManager extends ManagedObject {
   void checkCompliance(ServerObjectRef[] serverObjectRefs, ProfileId profileId, Future<ComplianceResult[]> future);
   void fetchComplianceResult(ServerObjectRef[] serverObjectRefs, ProfileId profileId, Future<ComplianceResult[]> future);
   void checkRollupCompliance(ServerObjectRef[] serverObjectRefs, Future<RollupComplianceResult[]> future);
   void fetchRollupComplianceResult(ServerObjectRef[] serverObjectRefs, Future<RollupComplianceResult[]> future);
   ServerObjectRef[] queryOutOfDateEntities();
   ServerObjectRef[] queryByRollupComplianceStatus(String complianceStatus);
}
