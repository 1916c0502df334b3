// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface DiagnosticSystem extends ManagedObject {
   DiagnosticPartition getActivePartition();
   DiagnosticPartition.CreateOption[] queryPartitionCreateOptions(String storageType, String diagnosticType);
   DiagnosticPartition.CreateDescription queryPartitionCreateDesc(String diskUuid, String diagnosticType);
   void createDiagnosticPartition(DiagnosticPartition.CreateSpec spec);
}
