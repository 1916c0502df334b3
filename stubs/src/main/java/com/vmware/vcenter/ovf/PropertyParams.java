// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class PropertyParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<Property> properties;

   public List<Property> getProperties() {
      return properties;
   }

   public void setProperties(List<Property> properties) {
      this.properties = properties;
   }
}
