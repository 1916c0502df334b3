package com.vmware.vsphere.client.tagging;

import com.vmware.vise.core.model.data;

/**
 * Holds only the targets of a tag detach request.
 */
@data
public class TagDetachSpec {

   /**
    * Objects from which we will detach a tag.
    */
   public Object[] resources;
}
