package com.vmware.vsphere.client.storage;

/**
 * Class with the different types of diagnostic partitions.
 */
public enum DiagnosticPartitionType {
   /**
    * Names are lowercase identifiers; renaming one changes its name() value.
    */
   privateLocal,
   privateLun,
   publicLun
}
