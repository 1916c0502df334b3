package com.vmware.vsphere.vcde.vspheremgmt.session;

import java.util.Set;

/**
 * Exception for a situation when all known vCenter servers are asked for something but
 * are not accessible by watchers.
 */
public class VcentersInaccessibleException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private Set<String> vcenters;

   public VcentersInaccessibleException(Set<String> vcenters) {
      // String.valueOf makes a null set read "null" instead of failing.
      super("Vcenters are inaccessible: " + String.valueOf(vcenters));
      this.vcenters = vcenters;
   }

   public Set<String> getVcenters() {
      return vcenters;
   }
}
