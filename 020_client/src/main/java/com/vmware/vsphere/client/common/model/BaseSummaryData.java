/*
 * Abstract base for summary data objects bound through the query binding layer. Subclasses supply
 * their label/value rows through getSummaryItems, and the nested LabelValue and Badge holders
 * carry each row's content and an optional icon with tooltip.
 */
package com.vmware.vsphere.client.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;

public abstract class BaseSummaryData extends
   IdentifiableQueryBinding {

   public abstract LabelValue[] getSummaryItems();

   /*
    * Object that contains one label/value of the summary section
    */
   protected static class LabelValue {
      public String label;
      public Object value;

      /**
       * NON_NULL leaves feature out of the JSON whenever it is null, which is its state after the
       * LabelValue constructor unless it is assigned later.
       */
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public String feature;

      public LabelValue(String label, Object value) {
         this.label = label;
         this.value = value;
      }
   }

   /*
    * Object that contains the image and the tooltip for the label/value
    * of the summary section
    */
   protected static class Badge {
      public String icon;
      public String toolTip;
      public boolean isToolTipLocalized;
      public String base64EncodedImage;

      public Badge(String icon, String toolTip, boolean isToolTipLocalized) {
         this.icon = icon;
         this.toolTip = toolTip;
         this.isToolTipLocalized = isToolTipLocalized;
      }

      /**
       * Unlike the three-argument constructor, this one also fills base64EncodedImage, which
       * otherwise stays null.
       */
      public Badge(String icon, String base64EncodedImage, String toolTip,
         boolean isToolTipLocalized) {
         this.icon = icon;
         this.base64EncodedImage = base64EncodedImage;
         this.toolTip = toolTip;
         this.isToolTipLocalized = isToolTipLocalized;
      }
   }
}
