/*
 * Wraps a deployment validation spec for validating the package's file information.
 */
package com.vmware.vsphere.client.provisioning.spec;

public class FileInfoValidationSpec {
   public DeployOnResourcePoolValidationSpec deploymentSpec;
}
