package com.vmware.vsphere.client.iconslabels.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.data.query.PropertyConstraint;

/**
 * Model class that defines the iconId and labelId with the conditional statements in which they are applied.
 */
public class IconLabelSpec {

   /**
    * Id of the icon that will be used.
    */
   @optional
   public volatile String iconId = "";

   /**
    * Id of the label that will be used.
    */
   @optional
   public volatile String labelId = "";

   /**
    * String array representation of dependent properties.
    */
   @optional
   public volatile String[] conditionalProperties;

   /**
    * Constraints that define if icon will be applied based on the results.
    */
   @optional
   public volatile PropertyConstraint[] conditions;
}
