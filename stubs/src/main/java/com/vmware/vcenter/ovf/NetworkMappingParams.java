// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class NetworkMappingParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<SourceNetwork> sourceNetworks;

   public List<SourceNetwork> getSourceNetworks() {
      return sourceNetworks;
   }

   public void setSourceNetworks(List<SourceNetwork> sourceNetworks) {
      this.sourceNetworks = sourceNetworks;
   }
}
