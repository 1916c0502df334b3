// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.system_config;

import com.vmware.vapi.bindings.Service;

/** Changes the deployment type of the appliance. */
public interface DeploymentType extends Service {
   String convertToVcsaEmbedded_Task(DeploymentTypeTypes.ConvergenceSpec spec);
}
