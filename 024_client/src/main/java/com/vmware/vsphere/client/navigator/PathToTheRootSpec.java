/*
 * Input to getPathToTheRoot: the managed object to trace and the tree view to use.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data(base = "Object")
public class PathToTheRootSpec {
   public ManagedObjectReference object;
   
   public String currentTreeViewId;
}
