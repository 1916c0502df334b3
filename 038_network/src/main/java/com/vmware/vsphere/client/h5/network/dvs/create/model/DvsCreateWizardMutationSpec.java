/*
 * Carries the wizard input to the mutation provider, which requires a non-null parent, name and
 * version, and 1 to 32 uplinks.
 */
package com.vmware.vsphere.client.h5.network.dvs.create.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DvsCreateWizardMutationSpec {

   public ManagedObjectReference parentEntityMor;

   public String uniqueDvsName;

   public String selectedVersion;

   public int numberOfUplinks;

   public boolean niocEnabled;

   public boolean createDefaultPortgroup;

   public String defaultPortgroupName;

   public String networkOffloadSpecId;
}
