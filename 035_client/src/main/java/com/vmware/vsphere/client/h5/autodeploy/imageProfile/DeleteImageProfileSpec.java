package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

/**
 * Spec for delete profile operation.
 */
public class DeleteImageProfileSpec {
}
