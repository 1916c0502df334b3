package com.vmware.vsphere.client.dscluster;

/**
 * Client-side class representing the parameter-object used as an input of
 * a validation procedure.
 */
public class DefaultVmAffinityValidationSpec {
   
   /**
    * The value to be checked; stays false unless set.
    */
   public boolean defaultIntraVmAffinity;

   /**
    * Default constructor.
    */
   public DefaultVmAffinityValidationSpec() {
      
   }
}
