// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.vmodl.DataObject;

public class CategoryInfo extends DataObject {
   public String name;
   public String description;
   public CategoryInfo.Cardinality cardinality;
   public QName[] associableEntityType;
   public void setName(String name) {
      this.name = name;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public void setCardinality(CategoryInfo.Cardinality cardinality) {
      this.cardinality = cardinality;
   }
   public void setAssociableEntityType(QName[] associableEntityType) {
      this.associableEntityType = associableEntityType;
   }
   public enum Cardinality {
      multiple, single;
   }
}
