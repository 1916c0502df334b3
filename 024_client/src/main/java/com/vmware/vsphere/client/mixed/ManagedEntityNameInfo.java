package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * 
 * This class will be used for getting ManagedObjectReference's localized name.
 * It is used as a method argument type in Managed entity custom name provider.
 *
 */
@data
public class ManagedEntityNameInfo extends DataObjectImpl {

   /**
    * Kept at 1, so changing the fields does not by itself make older serialized instances fail to
    * load.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Localized name for the specified ManagedObjectReference.
    */
   public String name;
}
