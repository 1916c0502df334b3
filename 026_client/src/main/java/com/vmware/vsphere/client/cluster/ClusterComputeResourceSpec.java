/*
 * Holds the inputs for a cluster request: the parent reference and name are plain fields, while
 * the config spec, modify flag and EVC mode key are marked optional.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vim.binding.vim.cluster.ConfigSpecEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

public class ClusterComputeResourceSpec {
   public ManagedObjectReference parent;
   public String                 name;

   @optional
   public ConfigSpecEx           configSpecEx;

   @optional
   public boolean                modify;

   @optional
   public String                 evcModeKey;
}
