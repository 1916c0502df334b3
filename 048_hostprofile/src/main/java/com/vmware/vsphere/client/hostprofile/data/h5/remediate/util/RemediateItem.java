package com.vmware.vsphere.client.hostprofile.data.h5.remediate.util;

/**
 * Value object holding the remediate and the description icon for the parent
 * node in case of remediate and pre-check remediate.
 */
public final class RemediateItem {

   /**
    * When built through createRemediateItem, this is already localized text rather than a key.
    */
   private String _description;
   /**
    * Icon identifier string, for example "vx-icon-error".
    */
   private String _descriptionIcon;

   /**
    * Constructor which create a remediate item by description and icon passed as arguments.
    *
    * @param description - text to be added as description
    * @param descriptionIcon - icon to be added next to description
    */
   public RemediateItem(String description, String descriptionIcon) {
      this._description = description;
      this._descriptionIcon = descriptionIcon;
   }

   /*
    * Get the description of the node in the tree.
    *
    * @returns description of the node in the tree.
    */
   public String getDescription() {
      return _description;
   }

   /*
    * Get the description icon of the node in the tree.
    * This icon is drawn next to node description.
    *
    * @returns icon of the node in the tree.
    */
   public String getDescriptionIcon() {
      return _descriptionIcon;
   }
}
