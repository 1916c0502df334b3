package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Data Object that represents a image profile deletion spec.
 */
@data
public class DeleteImageProfileSpec extends DataObjectImpl {

   /**
    * Declares no fields of its own, so it carries no data beyond its type.
    */
   private static final long serialVersionUID = 1L;
}
