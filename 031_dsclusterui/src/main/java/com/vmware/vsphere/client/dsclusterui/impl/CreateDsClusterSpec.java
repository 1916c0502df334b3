/*
 * Carries the wizard's chosen datastores and selected host and cluster ids for validation.
 */
package com.vmware.vsphere.client.dsclusterui.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class CreateDsClusterSpec {
   public List<ManagedObjectReference> datastores;
   public List<String> hostsAndClustersIds;
}
