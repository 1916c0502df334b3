/*
 * Names the steps of a template deployment workflow; declaration order fixes each constant's
 * ordinal().
 */
package com.vmware.vsphere.client.provisioning.workflow;

import com.vmware.vise.core.model.data;

@data
public enum DeployVCVmTemplateOnVdc {
   selectTemplate,
   nameAndLocation,
   storageMappingsClone,
   selectNetworksClone,
   readyToComplete
 }
