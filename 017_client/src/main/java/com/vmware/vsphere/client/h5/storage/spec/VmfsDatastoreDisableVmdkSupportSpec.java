package com.vmware.vsphere.client.h5.storage.spec;

/**
 * This class provides context/data to be used for disabling VMDK capability.
 */
public class VmfsDatastoreDisableVmdkSupportSpec {
   /**
    * Has no fields, so an instance carries no data beyond its type.
    */
   public VmfsDatastoreDisableVmdkSupportSpec() {
   }
}
