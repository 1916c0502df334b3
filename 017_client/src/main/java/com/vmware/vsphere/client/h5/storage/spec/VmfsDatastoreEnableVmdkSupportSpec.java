package com.vmware.vsphere.client.h5.storage.spec;

/**
 * This class provides context/data to be used for enabling VMDK capability.
 */
public class VmfsDatastoreEnableVmdkSupportSpec {
   /**
    * Has no fields, so an instance carries no data beyond its type.
    */
   public VmfsDatastoreEnableVmdkSupportSpec() {
   }
}
