package com.vmware.vsphere.client.provisioning.ovf.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Data object containing all information needed for deploying new VA/OVF
 * directly to a resource pool over REST.
 */
public class ResourcePoolDeploySession extends DeploySession {
   public ManagedObjectReference host;
   public ManagedObjectReference folder;
}
