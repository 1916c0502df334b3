package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vise.core.model.data;

/**
 * Data Object that represents a image profile.
 */
@data
public class EditImageProfileSpec extends CreateImageProfileSpec {

   /**
    * Adds no fields. An edit uses exactly the same fields as a create.
    */
   private static final long serialVersionUID = 1L;
}
