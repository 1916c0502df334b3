package com.vmware.vsphere.client.drs.model;

/**
 * Client model holding DRS fault details item data. Used for display in a grid.
 */
public class DrsFaultDetailItem {

   /** A detail message describing the error */
   private String faultDetailMessage;

   /**
    * An info containing a Recommendation object which has targets that are
    * involved in the error
    */
   private PreventedRecommendation preventedRecommendation;

   /**
    * Help ID in order to make a call to the Help object in order to display
    * server error details
    */
   private String helpId;

   /**
    * Icon path used for displaying of the recommendation icons in the grid
    */
   private String preventedRecommendationIcon;

   /**
    * Gets the detail message describing the error
    */
   public String getFaultDetailMessage() {
      // No value is checked on the way in, so any of these getters may return null.
      return faultDetailMessage;
   }

   /**
    * Sets the detail message describing the error
    *
    * @param faultDetailMessage
    *           - detail message describing the error
    */
   public void setFaultDetailMessage(String faultDetailMessage) {
      this.faultDetailMessage = faultDetailMessage;
   }

   /**
    * Gets the recommendation containing the prevented recommendations.
    */
   public PreventedRecommendation getPreventedRecommendation() {
      // Returns the same stored instance, and null if none was set.
      return preventedRecommendation;
   }

   /**
    * Sets the recommendation containing the prevented recommendations.
    *
    * @param preventedRecommendation
    *           - recommendation containing the prevented recommendations.
    */
   public void setPreventedRecommendation(PreventedRecommendation preventedRecommendation) {
      // The object is stored as given, not copied, so later changes to that
      // PreventedRecommendation also show through this item.
      this.preventedRecommendation = preventedRecommendation;
   }

   /**
    * Gets the Help ID in order to make a call to the Help object in order to
    * display server error details
    */
   public String getHelpId() {
      return helpId;
   }

   /**
    * Sets the Help ID in order to make a call to the Help object in order to
    * display server error details
    *
    * @param helpId
    *           - Help ID in order to make a call to the Help object in order to
    *           display server error details
    */
   public void setHelpId(String helpId) {
      this.helpId = helpId;
   }

   /**
    * Gets the prevented recommendation icon
    */
   public String getPreventedRecommendationIcon() {
      // This is a plain string path, not an icon object. It may be null when no icon was set.
      return preventedRecommendationIcon;
   }

   /**
    * Sets the prevented recommendation icon
    *
    * @param preventedRecommendationIcon
    *           - the prevented recommendation icon
    */
   public void setPreventedRecommendationIcon(String preventedRecommendationIcon) {
      this.preventedRecommendationIcon = preventedRecommendationIcon;
   }
}
