// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.topology;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class PscsTypes {

   /** How a node is decommissioned (as the client sends it). */
   public static class DecommissionSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }
}
