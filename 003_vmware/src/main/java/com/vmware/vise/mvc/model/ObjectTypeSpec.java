package com.vmware.vise.mvc.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How the UI shows objects of some types: their label and icon.
 */
@XmlRootElement(name = "object")
public class ObjectTypeSpec {

   /** The object types the spec is for. */
   public String[] types;

   /** The label of the types. */
   public String label;

   /** The icon of the types. */
   public String icon;
}
