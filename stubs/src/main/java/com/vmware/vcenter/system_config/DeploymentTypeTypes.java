// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.system_config;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class DeploymentTypeTypes {

   /** How an external node is converged (as the client sends it). */
   public static class ConvergenceSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;
   }
}
