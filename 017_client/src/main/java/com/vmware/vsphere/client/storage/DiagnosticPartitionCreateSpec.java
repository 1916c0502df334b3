package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Wrapper class with the required parameters, which will be passed to the
 * HostDiagnosticSystem to create the diagnostic partition.
 */
public class DiagnosticPartitionCreateSpec {
    /**
     * For privateLocal, diskUuid may stay null; both LUN types need it.
     */
    public DiagnosticPartitionType diagnosticPartitionType;
    // diskUuid is needed only for publicLun and privateLun type
    public String diskUuid;
    public ManagedObjectReference hostRef;
}
