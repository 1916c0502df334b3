/*
 * Step identifiers for deploying onto a resource pool, declared from template selection through to
 * the ready-to-complete step.
 */
package com.vmware.vsphere.client.provisioning.workflow;

public enum DeployOnResourcePoolStepId {

   selectTemplate,
   nameAndLocation,
   selectResource,
   productDetails,
   acceptEula,
   deploymentOption,
   scaleout,
   selectStorage,
   selectNetworks,
   userDefinedProperties,
   vServiceDependencies,
   readyToComplete
}
