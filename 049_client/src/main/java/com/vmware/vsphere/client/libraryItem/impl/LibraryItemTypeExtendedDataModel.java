package com.vmware.vsphere.client.libraryItem.impl;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryModel;

/**
 * Models the Content Library item within the VMODL/Data-Service.
 *
 */
@QueryModel("com.vmware.content.library.Item")
public class LibraryItemTypeExtendedDataModel {

   /**
    * Exposes the item name on the Item model, read from ItemModel/name.
    */
   @Property("com.vmware.content.library.ItemModel/name")
   public String name;
}
