package com.vmware.vsphere.client.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;

import java.util.GregorianCalendar;

/**
 * Base class for holding the data for entity properties and capabilities.
 */
public abstract class BaseSummaryData extends IdentifiableQueryBinding {

   /**
    * A handle to the actual data items to be displayed.
    *
    * @return An array of label-data pairs.
    */
   public abstract LabelValue[] getSummaryItems();

   /**
    * The badges shown beside the summary; none unless a subclass shows some.
    *
    * @return An array of badges, empty when there are none.
    */
   public Badge[] getBadges() {
      return new Badge[0];
   }

   protected static class LabelValue {
      public String label;
      public Object value;
      /**
       * Optional parameter. If set then the summary property will be associated with specific vise feature
       * that has custom actions or related info for that specific property.
       */
      @JsonInclude(JsonInclude.Include.NON_NULL)
      public String feature;

      public LabelValue(String label, Object value) {
         this.label = label;
         this.value = value;
      }
   }

   protected static class DateValue {
      public final String _type = DateValue.class.getName(); //$NON-NLS-1$
      public GregorianCalendar date;

      public DateValue(GregorianCalendar date) {
         this.date = date;
      }
   }

   protected static class Badge {
      /**
       * vSphere Client icon identifier or key to be used when retrieving the icon or name of this icon, which can be
       * used if the vise core library has defined such
       */
      public String icon;
      public String toolTip;
      public boolean isToolTipLocalized;
      /**
       * base64 encoded png image to be used instead of icon or icon selector
       */
      public String base64EncodedImage;

      public Badge(String icon, String toolTip, boolean isToolTipLocalized) {
         this.icon = icon;
         this.toolTip = toolTip;
         this.isToolTipLocalized = isToolTipLocalized;
      }

      public Badge(String icon, String base64EncodedImage, String toolTip, boolean isToolTipLocalized) {
         this.icon = icon;
         this.base64EncodedImage = base64EncodedImage;
         this.toolTip = toolTip;
         this.isToolTipLocalized = isToolTipLocalized;
      }
   }
}
