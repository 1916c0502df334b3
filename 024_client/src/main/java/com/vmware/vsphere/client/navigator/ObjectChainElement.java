/*
 * Data object forming a singly linked chain of result objects through nextObject.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vise.core.model.data;

@data(base = "Object")
public class ObjectChainElement {
   
   public Object object;
   
   /**
    * Possible "next" element provider.
    */
   public ObjectChainElement nextObject;
}
