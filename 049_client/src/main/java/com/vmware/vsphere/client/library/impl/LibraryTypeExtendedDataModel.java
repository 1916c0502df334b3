package com.vmware.vsphere.client.library.impl;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;

/**
 * Models the Content Library within the VMODL/Data-Service.
 *
 */
@QueryModel("com.vmware.content.Library")
public class LibraryTypeExtendedDataModel {

   /**
    * Exposes the name on the Library model, read from LibraryModel/name.
    */
   @Property("com.vmware.content.LibraryModel/name")
   public String name;
}
