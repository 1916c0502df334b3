package com.vmware.vsphere.client.storage;

/**
 * Extension of DatastoreFilePathsSpec to find file paths. Adds a feature to
 * always transfer data through VC.
 */
public class DatastoreFilePathsSpecEx extends DatastoreFilePathsSpec {
   /**
    * Defaults to false; set true to request transfer through VC.
    */
   public boolean alwaysTransferThroughVc;
}
