/*
 * Holds an immutable pair of managed object references, a resource pool and a host, describing
 * where placement was found. Both are set only by the constructor and read through getters.
 */
package com.vmware.vsphere.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class PlacementTarget implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Either reference may be null; validation rejects a null pool, and rejects a null host
    * whenever a host was requested.
    */
   private ManagedObjectReference resourcePoolRef;
   private ManagedObjectReference hostRef;

   public PlacementTarget(final ManagedObjectReference resourcePoolRef,
         final ManagedObjectReference hostRef) {
      this.resourcePoolRef = resourcePoolRef;
      this.hostRef = hostRef;
   }

   public ManagedObjectReference getResourcePoolRef() {
      return resourcePoolRef;
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   @Override
   public String toString() {
      return new StringBuilder("PlacementTarget {")
            .append("resourcePoolRef=").append(this.resourcePoolRef)
            .append(", hostRef=").append(this.hostRef)
            .append("}").toString();
   }
}
