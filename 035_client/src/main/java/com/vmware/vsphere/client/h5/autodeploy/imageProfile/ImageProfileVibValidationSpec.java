package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * Spec for validate a list of components operation.
 */
public class ImageProfileVibValidationSpec {

   // List of the given VIB packages URIs
   public URI[] vibList;

   // The image profile acceptance level
   public VibPackageSpec.AcceptanceLevel profileAcceptanceLevel;

   // The ManagedObjectReference of the VC for which
   // the image profile depot validation will be done
   public ManagedObjectReference vcRef;

}
