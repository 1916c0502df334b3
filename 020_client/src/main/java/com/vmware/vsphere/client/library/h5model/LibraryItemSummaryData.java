/*
 * Builds the summary rows for a content library item from properties bound to ItemModel. Type and
 * size arrive already formatted, the guest OS description is optional, and the two timestamps are
 * wrapped as DateValue. Rows are collected in a list so that the OS row can be omitted, then
 * returned as an array in insertion order.
 */
package com.vmware.vsphere.client.library.h5model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the Summary view for a Library Item
 */
@QueryBinding("com.vmware.content.library.ItemModel")
public class LibraryItemSummaryData extends BaseSummaryData {
   @Property(value = "com.vmware.content.library.ItemModel/itemType.@formatted")
   private String type;

   @Property(value = "com.vmware.content.library.ItemModel/size.@formatted")
   private String size;

   /**
    * Bound through a different model name than the other fields; when it is null or empty, the OS
    * row is left out.
    */
   @Property(value = "com.vmware.content.library.Item/guestOSForLibraryItem")
   private String osDesc;

   @Property(value = "com.vmware.content.library.ItemModel/creationTime")
   private GregorianCalendar createdTime;

   @Property(value = "com.vmware.content.library.ItemModel/lastModifiedTime")
   private GregorianCalendar modifiedTime;

   @Override
   public LabelValue[] getSummaryItems() {
      List<LabelValue> labels = new ArrayList<>();
      labels.add(new LabelValue("summaryView.type", type));
      labels.add(new LabelValue("library.summaryView.fileSize", size));
      // isNotEmpty rejects both null and the empty string, so an item with no guest OS gets four
      // rows instead of five.
      if (StringUtils.isNotEmpty(osDesc)) {
         labels.add(new LabelValue("libraryItem.vmOsDescription", osDesc));
      }

      // Null timestamps are still wrapped, and how they render is left to DateValue.
      labels.add(new LabelValue("summaryView.created", new DateValue(createdTime)));
      labels.add(new LabelValue("summaryView.lastModified", new DateValue(modifiedTime)));

      return labels.toArray(new LabelValue[labels.size()]);
   }
}
