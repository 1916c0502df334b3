package com.vmware.vsphere.client.h5.autodeploy.host;

/**
 * Spec for remediating a host; currently carries no parameters.
 */
public class RemediateHostSpec {

   /**
    * Explicit no-arg constructor; the class carries no fields.
    */
   public RemediateHostSpec() {
   }
}
