package com.vmware.vsphere.client.drs.model;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Model that contains Recommendation data needed to execute the
 * UpdateRecommendationCommand
 */
public class RecommendationData {

   /**
    * If true indicates the first action for the recommendation and _action
    * contains reason text for the recommendation. If false, indicates something
    * else. Used to build updatemodel
    */
   public boolean isFirst;

   /** Contains the data for the parent recommendation */
   public Recommendation parentRecommendation;

   /**
    * One action of parentRecommendation, and isFirst marks the first. The two recommendation
    * arrays start empty rather than null, so they can be looped over unchecked. targetObjects is
    * transient and skipped by Java serialization.
    */
   public Action action;

   /**
    * All objects referenced by the <code>action</code>. On the client side this
    * value is dynamically loaded and is not returned by the server.
    */
   public transient ManagedObjectReference[] targetObjects;

   /**
    * Prerequisite recommendations are an array of 0..* recommendations (all at
    * top level) that must be applied in order to apply this recommendation.
    * Currently this is only ever an array of 0 or 1 recommendations, but this
    * may change later
    */
   public String[] prerequisiteRecommendations = new String[0];

   /**
    * Dependent recommendations are an array of 0..* recommendations that, if
    * already applied, depend on the subject recommendation.
    */
   public String[] dependantRecommendations = new String[0];

   /**
    * priorityRating of parent recommendation
    */
   public String priorityRating;
}
