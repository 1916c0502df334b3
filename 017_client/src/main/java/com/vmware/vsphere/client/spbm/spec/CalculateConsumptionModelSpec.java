/*
 * Bundles a datastore, a host, a capacity in bytes and a capability-based profile create spec into
 * one request object.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Wrapper spec for making calls to SPBM.
 */
public class CalculateConsumptionModelSpec {
   public ManagedObjectReference datastore;
   public ManagedObjectReference host;
   public long capacityInBytes;
   public CapabilityBasedProfileCreateSpec createProfileSpec;
}
