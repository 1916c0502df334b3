/*
 * A serializable data object that carries only the list of PBM server objects to act on.
 */
package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vise.core.model.data;

/**
 * Spec used for reapply actions.
 */
@data
public class ProfileReapplySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   /**
    * These can be built from managed object references with
    * ManagedUtil.managedObjectRefToServerObjectRef.
    */
   public ServerObjectRef[] entities;
}
