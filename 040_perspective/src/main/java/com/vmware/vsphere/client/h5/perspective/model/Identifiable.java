package com.vmware.vsphere.client.h5.perspective.model;

/**
 * Defines an interface for data transfer objects which are identifiable by an id.
 */
public interface Identifiable {
   /**
    * Returns the id associated with this data transfer object.
    *
    * @return The id.
    */
   String getId();
}
