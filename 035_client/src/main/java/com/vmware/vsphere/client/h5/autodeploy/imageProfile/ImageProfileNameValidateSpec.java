package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Spec for validate image profile name operation.
 */
public class ImageProfileNameValidateSpec {

   // The name of the validated image profile
   public String name;

   // The ManagedObjectReference of the VC for which
   // the image profile depot validation will be done
   public ManagedObjectReference vcRef;

   // The edited image profile id, which should be excluded from duplicated name check
   public URI editedProfileId;

}
