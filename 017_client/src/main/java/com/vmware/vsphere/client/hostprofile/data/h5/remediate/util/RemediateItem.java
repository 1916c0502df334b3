package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

/**
 * The class holds the main information for particular node in the tree grid -
 * remediate description and appropriate icon
 */
public final class RemediateItem {

   /**
    * Decription to be shown in the node
    * The description could have error/warning or success type
    */
   private String _description;

   /**
    * Particular icon to node according _description
    * possible values: vx-icon-error, vx-icon-warn, vx-icon-compliant
    */
   private String _descriptionIcon;

   /**
    * There are no setters, so an item never changes after construction.
    */
   public RemediateItem(final String description, final String descriptionIcon) {
      _description = description;
      _descriptionIcon = descriptionIcon;
   }

   public String getDescription() {
      return _description;
   }

   public String getDescriptionIcon() {
      return _descriptionIcon;
   }
}
