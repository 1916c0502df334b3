package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
 * Data Object that represents a input for image profile compare operation.
 */
@data
public class CompareImageProfileSpec extends DataObjectImpl {

   /**
    * Only the second profile is a field here. The first one is not part of this spec.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The uri of the second image profile.
    */
   public URI comparedImageProfileRef;

   /**
    * Names of vib package properties that will be included in the result of
    * the compare operation.
    */
   public String[] resultVibPackagesPropertyNames;
}
