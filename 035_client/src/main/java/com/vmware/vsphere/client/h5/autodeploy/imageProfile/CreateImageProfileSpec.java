/*
 * Carries the input for creating an image profile: name, vendor, description, source depot,
 * acceptance level and VIB URIs.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vise.core.model.annotation.optional;

import java.net.URI;

public class CreateImageProfileSpec {

   public String name;
   public String vendor;
   /**
    * Only description carries the optional annotation; every other field here is unmarked.
    */
   @optional
   public String description;
   public URI depot;
   public VibPackageSpec.AcceptanceLevel acceptanceLevel;
   public URI[] vibList;

}
