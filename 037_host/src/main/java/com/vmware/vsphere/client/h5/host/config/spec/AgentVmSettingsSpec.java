package com.vmware.vsphere.client.h5.host.config.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Spec for setting Agent VM settings
 *
 */
public class AgentVmSettingsSpec {

   public ManagedObjectReference datastore;
   public ManagedObjectReference network;
}
