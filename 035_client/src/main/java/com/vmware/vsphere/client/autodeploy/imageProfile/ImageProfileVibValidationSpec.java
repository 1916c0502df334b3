package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Data Object used as an input in the vib validation Data Provider.
 *
 */
@data
public class ImageProfileVibValidationSpec extends DataObjectImpl {

   /**
    * The vibs are checked against profileAcceptanceLevel on the server identified by vcRef, not as
    * part of a full profile.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Reference to the VC properties to be checked against.
    */
   public ManagedObjectReference vcRef;

   /**
    * The list of vibs that the image profile consists of.
    */
   public URI[] vibList;

   /**
    * The acceptance level of the image profile.
    */
   public VibPackageSpec.AcceptanceLevel profileAcceptanceLevel;
}
