package com.vmware.vise.mvc.model;

/**
 * How the UI shows objects of some types: their label and icon.
 */
public class ObjectTypeSpec {

   /** The object types the spec is for. */
   public String[] types;

   /** The label of the types. */
   public String label;

   /** The icon of the types. */
   public String icon;
}
