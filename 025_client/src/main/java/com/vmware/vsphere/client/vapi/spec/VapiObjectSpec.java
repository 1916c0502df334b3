package com.vmware.vsphere.client.vapi.spec;

/**
 * Spec object for vAPI objects that will be used in mutating calls.
 */
public class VapiObjectSpec {

   /**
    * The vAPI ID of the object we want to configure.
    */
   public String id;

   /**
    * The vAPI type the object we want to configure. (Ex: 'com.vmware.vcenter.vm')
    */
   public String type;
}
