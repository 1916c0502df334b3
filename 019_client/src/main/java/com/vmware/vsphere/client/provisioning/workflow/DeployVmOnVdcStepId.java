/*
 * Names the steps of a VM deployment workflow, including EULA and anti-affinity steps; declaration
 * order fixes each ordinal().
 */
package com.vmware.vsphere.client.provisioning.workflow;

import com.vmware.vise.core.model.data;

@data
public enum DeployVmOnVdcStepId {
   selectTemplate,
   nameAndLocation,
   productDetails,
   acceptEula,
   deploymentOption,
   storageMappingsOvf,
   selectNetworks,
   userDefinedProperties,
   selectCustomPolicies,
   configureAntiAffinity,
   readyToComplete
}
