package com.vmware.vsphere.client.dscluster;

/**
 * Client-side class representing the parameter-object used as an input of
 * a validation procedure.
 */
public class DatastoreClusterNameValidationSpec {
   
   /**
    * Name to be checked; this class places no rule on null or empty values.
    */
   public String datastoreClusterName;

   /**
    * Default constructor.
    */
   public DatastoreClusterNameValidationSpec() {
      
   }
}
