/*
 * Singly linked chain of query specs, where each element holds one spec, a self-chaining flag and
 * the next element.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.query.QuerySpec;

@data(base = "Object")
public class QuerySpecChainElement {

   public QuerySpec object;

   public boolean selfChaining;

   /**
    * Possible 'next' element provider.
    */
   public QuerySpecChainElement nextObject;
}
