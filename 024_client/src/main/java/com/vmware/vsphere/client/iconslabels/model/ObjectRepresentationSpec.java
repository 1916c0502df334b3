package com.vmware.vsphere.client.iconslabels.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class that defines how an object will be represented using icons and Labels.
 */
@XmlRootElement(name = "object")
public class ObjectRepresentationSpec {

   /**
    * Type of object that we apply the custom icons and labels.
    */
   public String objectType;

   /**
    * Array of properties which contain the id of an icon and a label id.
    */
   public IconLabelSpec[] specCollection;

}
