package com.vmware.vsphere.client.h5.network.dvs.editsettings.model;

/**
 * Stores data for mutation provider about dvs name.
 */
public class DvsNameSpec {
   /**
    * Name as entered; null makes validation fail with an error.
    */
   public String name;
}
