package com.vmware.vise.metadata;

/**
 * A type descriptor in a tree of metadata, with the descriptors of its properties.
 */
public class TypeNodeDescriptor extends TypeDescriptor {
   /** The name of the descriptors made by {@link #createArrayDescriptor}. */
   public static final String ARRAY_TYPE = "array";

   public PropertyNodeDescriptor[] properties;

   public TypeNodeDescriptor() {
   }

   /**
    * A node with the fields of the given descriptor.
    */
   public TypeNodeDescriptor(TypeDescriptor descriptor) {
      name = descriptor.name;
      title = descriptor.title;
      description = descriptor.description;
      supertype = descriptor.supertype;
      tags = descriptor.tags;
   }

   /**
    * @return the descriptor of an array whose elements have the given descriptors: one property
    *         per element, named by its index
    */
   public static TypeNodeDescriptor createArrayDescriptor(TypeNodeDescriptor[] elements) {
      TypeNodeDescriptor array = new TypeNodeDescriptor();
      array.name = ARRAY_TYPE;
      array.properties = new PropertyNodeDescriptor[elements.length];
      for (int i = 0; i < elements.length; i++) {
         PropertyNodeDescriptor element = new PropertyNodeDescriptor();
         element.name = String.valueOf(i);
         element.valueType = elements[i];
         element.valueTypeName = (elements[i] == null) ? null : elements[i].name;
         array.properties[i] = element;
      }
      return array;
   }
}
