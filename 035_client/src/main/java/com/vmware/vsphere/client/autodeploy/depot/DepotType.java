/*
 * Lists three depot kinds, each carrying a lowercase key.
 */
package com.vmware.vsphere.client.autodeploy.depot;

import com.vmware.vise.core.model.data;

/**
 * Enumeration of possible Depot types.
 */
@data
public enum DepotType {

   ONLINE("online"),
   ZIP("zip"),
   USER("user");

   private final String _value;

   private DepotType(String val) {
      _value = val;
   }

   /**
    * Returns the key, so ZIP prints as zip rather than ZIP.
    */
   @Override
   public String toString() {
      return _value;
   }
}
