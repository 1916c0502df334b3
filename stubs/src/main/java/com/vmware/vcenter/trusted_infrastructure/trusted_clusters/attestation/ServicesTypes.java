// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.trusted_infrastructure.trusted_clusters.attestation;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ServicesTypes {

   public static class FilterSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }

   public static class Summary implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }
}
