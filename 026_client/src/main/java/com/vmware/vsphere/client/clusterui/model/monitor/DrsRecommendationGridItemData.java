/*
 * One row of a DRS recommendation grid: priority, id, texts, actions, and two string arrays
 * linking it to prerequisite and dependant recommendations.
 */
package com.vmware.vsphere.client.clusterui.model.monitor;

public class DrsRecommendationGridItemData {

   public String priorityRating;
   public String recommendationId;
   public String recommendation;
   public String reasonText;
   public DrsRecommendationGridActionData[] actions;
   public String[] prerequisiteRecommendations;
   public String[] dependantRecommendations;

}
