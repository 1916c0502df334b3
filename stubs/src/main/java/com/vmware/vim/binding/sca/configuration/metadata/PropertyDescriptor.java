// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class PropertyDescriptor extends DataObject {
   public String name;
   public String title;
   public String description;
   public KeyAnyValue[] options;
   public Object defaultValue;
   public TypeDescriptor type;
   public XSFacet[] staticValueSpace;
   public Boolean optional;
   public String dynamicValueSpace;
   public Boolean immutable;

   public PropertyDescriptor() {
   }

   public PropertyDescriptor(String name, String title, String description, KeyAnyValue[] options, Object defaultValue, TypeDescriptor type, XSFacet[] staticValueSpace, Boolean optional, String dynamicValueSpace, Boolean immutable) {
      this.name = name;
      this.title = title;
      this.description = description;
      this.options = options;
      this.defaultValue = defaultValue;
      this.type = type;
      this.staticValueSpace = staticValueSpace;
      this.optional = optional;
      this.dynamicValueSpace = dynamicValueSpace;
      this.immutable = immutable;
   }
   public String getName() {
      return name;
   }
   public String getTitle() {
      return title;
   }
   public String getDescription() {
      return description;
   }
   public KeyAnyValue[] getOptions() {
      return options;
   }
   public TypeDescriptor getType() {
      return type;
   }
   public XSFacet[] getStaticValueSpace() {
      return staticValueSpace;
   }
   public Boolean getOptional() {
      return optional;
   }
   public Boolean getImmutable() {
      return immutable;
   }
}
