package com.vmware.vsphere.client.library.model;

import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.data.query.commands.Property;
import com.vmware.vise.data.query.type;

/**
 * The data of a content library that the library's actions read: its type
 * ({@code LOCAL} or {@code SUBSCRIBED}).
 */
@type("com.vmware.content.Library")
public class LibraryDataModel extends DataModel {
   @Property(name = "type")
   public String type;
}
