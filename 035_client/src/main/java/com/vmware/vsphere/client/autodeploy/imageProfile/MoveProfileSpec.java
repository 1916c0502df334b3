package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Data Object that represents a image profile move spec.
 */
@data
public class MoveProfileSpec extends DataObjectImpl {

   /**
    * Only the destination depot is carried here. The profile being moved is not a field of this
    * spec.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The URI of the depot to which the image profile will be moved.
    */
   public URI targetDepot;
}
