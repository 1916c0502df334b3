package com.vmware.vsphere.client.drs.model;

import java.util.List;

/**
 * One grid row per recommendation, with its actions in the actions list. Unlike
 * RecommendationData, the array fields have no default, so they stay null until set.
 */
public class RecommendationGridData {

   /**
    * The Server id of the parent recommendation for the _action parameter, used
    * to support prerequisites and dependants.
    */
   public String recommendationId;

   /**
    * Recommendation text for the recommendation applied by this action.
    */
   public String recommendation;

   /**
    * The reason for this recommendation.
    */
   public String reasonText;

   /**
    * Text indicating the priority for this recommendation. For instance
    * "Priority 1".
    */
   public String priorityRating;

   /**
    * A text string that lists some prerequisite recommendations. (The ones that
    * appear at the top of the grid.) Will contain the text of the parent object
    * from the prerequisite actions.
    */
   public String[] prerequisiteRecommendations;

   /**
    * The recommendation text from parent recommendations for actions that are
    * prerequisites for this one.
    */
   public String[] dependantRecommendations;

   /**
    * The Actions associated with this Recommendation
    */
   public List<RecommendationActionItemData> actions;
}
