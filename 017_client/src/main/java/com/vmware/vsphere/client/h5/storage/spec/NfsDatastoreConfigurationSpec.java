package com.vmware.vsphere.client.h5.storage.spec;

/**
 * This class provides spec/context/data to be used for NFS datastore configuration.
 */
public class NfsDatastoreConfigurationSpec {
   public NfsDatastoreConfigurationSpec() {
   }

   public String datastoreName;
   /**
    * An array, so several servers are allowed. The fields are not checked here.
    */
   public String[] serverNames;
   public String folderName;
   public String type;
}
