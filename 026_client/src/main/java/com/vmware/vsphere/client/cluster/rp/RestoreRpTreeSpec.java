package com.vmware.vsphere.client.cluster.rp;

/**
 * Specification used to restore RP tree
 *
 */
public class RestoreRpTreeSpec {

   /**
    * Bytes of a serialized RP tree snapshot.
    */
   public byte[] rpTreeSnapshot;

}
