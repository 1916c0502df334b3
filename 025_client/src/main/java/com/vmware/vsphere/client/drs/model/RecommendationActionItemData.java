package com.vmware.vsphere.client.drs.model;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Model that contains Recommendation data needed to execute the
 * UpdateRecommendationCommand
 */
public class RecommendationActionItemData {

   /**
    * The one cluster action described here, with recommendation as its parent. targetObjects is
    * transient, so Java serialization skips it.
    */
   public Action action;

   /** Contains the data for the parent recommendation */
   public Recommendation recommendation;

   /**
    * All objects referenced by the <code>action</code>. On the client side this
    * value is dynamically loaded and is not returned by the server.
    */
   public transient ManagedObjectReference[] targetObjects;

}
