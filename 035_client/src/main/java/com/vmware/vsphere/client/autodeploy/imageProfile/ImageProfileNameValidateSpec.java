package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Input for checking an image profile name. editedProfileId is null when a new profile is being
 * created.
 */
@data
public class ImageProfileNameValidateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;

   /**
    * Reference to the VC properties to be checked against.
    */
   public ManagedObjectReference vcRef;

   /**
    * ID of edited image profile. Present only when editing existing image
    * profile.
    */
   public URI editedProfileId;
}
