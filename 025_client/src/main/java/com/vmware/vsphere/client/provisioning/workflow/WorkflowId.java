/*
 * Workflow identifiers, one for each kind of deployment onto a resource pool.
 */
package com.vmware.vsphere.client.provisioning.workflow;

public enum WorkflowId {

   deployVmOnResourcePool,

   deployVAppOnResourcePool,

   deployOvfOnResourcePool

}
