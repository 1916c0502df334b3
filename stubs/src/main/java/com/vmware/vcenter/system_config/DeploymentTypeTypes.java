// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.system_config;

public class DeploymentTypeTypes {
   public static class ConvergenceSpec {
   }
}
