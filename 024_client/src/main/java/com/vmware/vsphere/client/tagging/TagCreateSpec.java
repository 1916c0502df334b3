package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification of a new tag (or of a tag's new name and description), with the objects it is
 * attached to once created.
 */
@data
public class TagCreateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The category the tag is created in.
    */
   public ManagedObjectReference categoryMoRef;

   public String tagName;

   public String tagDescription;

   /**
    * The objects to attach the new tag to; null attaches it to none.
    */
   public TagAttachSpec attachSpec;
}
