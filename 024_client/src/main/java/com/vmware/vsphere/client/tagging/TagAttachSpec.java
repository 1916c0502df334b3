package com.vmware.vsphere.client.tagging;

import com.vmware.vise.core.model.data;

/**
 * Holds the targets of a tag attach request and its duplicate rule.
 */
@data
public class TagAttachSpec {

   /**
    * Objects to which we will attach a tag.
    */
   public Object[] resources;

   /**
    * Ignore the objects to which the tag is already attached.
    */
   public boolean ignoreAlreadyAttached;

}
