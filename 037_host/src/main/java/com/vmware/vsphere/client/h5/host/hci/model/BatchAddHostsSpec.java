/*
 * Groups the inputs of one batch host addition: connection specs for new hosts, references to
 * existing hosts, and a single seeding spec.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class BatchAddHostsSpec {
   public HostConnectionSpec[] hostConnectionSpecs;
   public ManagedObjectReference[] existingHostMoRefs;
   public HostSeedingSpec hostSeedingSpec;
}
