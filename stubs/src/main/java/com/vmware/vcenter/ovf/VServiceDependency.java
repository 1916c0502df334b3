// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class VServiceDependency implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String selectedProviderKey;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getSelectedProviderKey() {
      return selectedProviderKey;
   }

   public void setSelectedProviderKey(String selectedProviderKey) {
      this.selectedProviderKey = selectedProviderKey;
   }
}
