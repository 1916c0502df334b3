package com.vmware.vsphere.client.vm;

/**
 * VM notes edit specification.
 */
public class VmNotesSpec {

   /**
    * No null or length check is applied to notes here.
    */
   public String notes;

}
