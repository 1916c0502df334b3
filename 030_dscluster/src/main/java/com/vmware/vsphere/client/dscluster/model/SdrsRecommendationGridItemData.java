package com.vmware.vsphere.client.dscluster.model;

/**
 * One row of the recommendation grid. Its actions are attached to it and shown with the row.
 */
public class SdrsRecommendationGridItemData {
   // used for displaying a priority rating in the first column (alarm);
   // semantics: type of priority rating - a nonnegative integer (1 for example)
   // or a text (star for example)
   public String priorityRating;

   // used for displaying a recommendation in the second column (alarm);
   // semantics: a text describing the recommendation (the text will be
   // truncated and adjusted in case it overflows the column width)
   public String recommendation;

   // used for displaying the reason for a recommendation in the third column
   // (alarm); semantics: a text describing the reason why this recommendation
   // was created
   public String reasonText;

   // used for attaching recommendation action data to the records
   public SdrsRecommendationGridActionData[] actions;

   // used for attaching the key of the recommendation. Useful for implementing
   // custom search
   public String recommendationId;
   
   // keys of the recommendations this one depends on and of those depending on it
   public String[] prerequisiteRecommendations;
   /**
    * Both arrays refer to other rows by their recommendationId.
    */
   public String[] dependantRecommendations;
}
