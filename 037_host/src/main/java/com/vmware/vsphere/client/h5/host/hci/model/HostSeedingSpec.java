/*
 * Describes a seed host through two fields: a reference to an existing host and connection details
 * for a new one.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HostSeedingSpec {
   public ManagedObjectReference existingHostMor;
   public HostConnectionSpec newHost;
}
