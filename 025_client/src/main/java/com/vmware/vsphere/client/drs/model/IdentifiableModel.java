package com.vmware.vsphere.client.drs.model;

/**
 * The provider is the model object where the data related to the implementer of
 * this interface was fetched from.
 */
public interface IdentifiableModel {
   /**
    * The type of the returned object is not fixed by this interface.
    */
   Object getProvider();

}
