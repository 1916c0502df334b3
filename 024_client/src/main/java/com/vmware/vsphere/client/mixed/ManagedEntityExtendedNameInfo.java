package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Data object pairing an entity name with its type. Only targetType is marked optional.
 */
@data
public class ManagedEntityExtendedNameInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /** The name of the target entity. */
   public String name;
   
   /** The type of the target entity. */
   @optional
   public String targetType;
}
