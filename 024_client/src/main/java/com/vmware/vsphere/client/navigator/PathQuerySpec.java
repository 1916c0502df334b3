/*
 * Input to one path query: a start object, a chain of query specs, and an id.
 */
package com.vmware.vsphere.client.navigator;

import com.vmware.vise.core.model.data;

@data(base = "Object")
public class PathQuerySpec {

   public Object object;
   
   public QuerySpecChainElement querySpecChain;
   
   public String id;
}
