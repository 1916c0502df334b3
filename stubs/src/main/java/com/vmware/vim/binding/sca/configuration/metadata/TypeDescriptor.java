// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class TypeDescriptor extends DataObject {
   public String name;
   public String title;
   public String description;
   public KeyAnyValue[] options;
   public boolean abstractType;
   public PropertyDescriptor[] properties;

   public TypeDescriptor() {
   }

   public TypeDescriptor(String name, String title, String description, KeyAnyValue[] options, boolean abstractType, PropertyDescriptor[] properties) {
      this.name = name;
      this.title = title;
      this.description = description;
      this.options = options;
      this.abstractType = abstractType;
      this.properties = properties;
   }
   public String getName() {
      return name;
   }
   public String getTitle() {
      return title;
   }
   public void setTitle(String title) {
      this.title = title;
   }
   public String getDescription() {
      return description;
   }
   public KeyAnyValue[] getOptions() {
      return options;
   }
   public PropertyDescriptor[] getProperties() {
      return properties;
   }
}
