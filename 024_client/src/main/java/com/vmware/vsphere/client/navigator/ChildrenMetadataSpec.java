/*
 * Data object naming child objects both as references and as ids, plus a tree view, for
 * getParents.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data(base = "Object")
public class ChildrenMetadataSpec {
   public ManagedObjectReference[] children;
   
   public String[] childrenIds;
   
   public String currentTreeViewId;
}
