package com.vmware.vise.metadata;

/**
 * A property descriptor in a tree of metadata, with the descriptor of its value type.
 */
public class PropertyNodeDescriptor extends PropertyDescriptor {
   public TypeNodeDescriptor valueType;

   public PropertyNodeDescriptor() {
   }

   /**
    * A node with the fields of the given descriptor.
    */
   public PropertyNodeDescriptor(PropertyDescriptor descriptor) {
      name = descriptor.name;
      title = descriptor.title;
      description = descriptor.description;
      providerName = descriptor.providerName;
      valueTypeName = descriptor.valueTypeName;
      aliases = descriptor.aliases;
      immutable = descriptor.immutable;
      isOptional = descriptor.isOptional;
      defaultValue = descriptor.defaultValue;
      unit = descriptor.unit;
      displayForm = descriptor.displayForm;
      staticValueSpace = descriptor.staticValueSpace;
      tags = descriptor.tags;
      if (descriptor instanceof PropertyNodeDescriptor) {
         valueType = ((PropertyNodeDescriptor) descriptor).valueType;
      }
   }
}
