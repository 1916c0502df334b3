package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vise.core.model.data;

/**
 * Spec used for create/delete of associations between an entity and its
 * associated profile.
 */
@data
public class ProfileAssignmentSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * The entity whose association with a profile is created or deleted.
    */
   public ServerObjectRef entity;
   /**
    * True creates the association and false deletes it.
    */
   public boolean associate;
}
