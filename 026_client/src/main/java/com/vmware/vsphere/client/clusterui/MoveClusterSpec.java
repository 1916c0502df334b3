package com.vmware.vsphere.client.clusterui;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Model object containing the spec used to move clusters to a folder.
 */
public class MoveClusterSpec {
   /**
    * The MoRefs of the cluster to move
    */
   public ManagedObjectReference[] entities;
}
