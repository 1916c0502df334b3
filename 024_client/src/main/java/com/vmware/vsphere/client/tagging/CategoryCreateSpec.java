package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Input for CategoryMutationProvider. multipleCardinality selects multiple or single cardinality,
 * and associableEntityTypes may be null.
 */
@data
public class CategoryCreateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The uuid of the vc service.
    */
   public String vcUuid;

   /**
    * The name of the category.
    */
   public String categoryName;

   /**
    * The description of the category.
    */
   public String categoryDescription;

   /**
    * Flag to suggest that multiple tags of the category can be applied to a
    * single object at once.
    */
   public boolean multipleCardinality;

   /**
    * AssociableEntityType's of the category.
    */
   public String[] associableEntityTypes;
}
