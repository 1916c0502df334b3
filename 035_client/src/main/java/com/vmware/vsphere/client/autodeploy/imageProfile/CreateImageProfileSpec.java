package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

import java.net.URI;

/**
 * Data Object that represents a image profile.
 */
@data
public class CreateImageProfileSpec extends DataObjectImpl {

   /**
    * Only description is optional. Name, vendor, depot, acceptance level and vib list are expected
    * to be set. EditImageProfileSpec inherits all of these fields.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The name of the image profile
    */
   public String name;

   /**
    * The vendor of the image profile
    */
   public String vendor;

   /**
    * The description of the image profile
    */
   @optional
   public String description;

   /**
    * The uri of the depot that the image profile belongs to
    */
   public URI depot;

   /**
    * The acceptance level of the image profile
    */
   public VibPackageSpec.AcceptanceLevel acceptanceLevel;

   /**
    * The list of vibs that the image profile consists of.
    */
   public URI[] vibList;
}
