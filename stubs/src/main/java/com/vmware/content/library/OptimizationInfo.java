// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class OptimizationInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Boolean optimizeRemotePublishing;

   public Boolean getOptimizeRemotePublishing() {
      return optimizeRemotePublishing;
   }

   public void setOptimizeRemotePublishing(Boolean optimizeRemotePublishing) {
      this.optimizeRemotePublishing = optimizeRemotePublishing;
   }
}
