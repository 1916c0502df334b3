// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

/** Gives the service behavior context to the parts that make service clients. */
public class VlsiClientService {

   public VlsiServiceBehaviorContext getServiceBehaviorContext() {
      return VlsiServiceContainer.getServiceBehaviorContext();
   }
}
