/*
 * Builds the fixed nine-row summary of a content library from LibraryModel properties. Before
 * building the rows, getSummaryItems derives the backing type label from the first storage
 * backing. It also replaces a missing optimization flag or security policy name with localized
 * defaults. Those replacements are written back into the fields, so a second call on the same
 * instance sees them as already set.
 */
package com.vmware.vsphere.client.library.h5model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.content.library.StorageBacking;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Represents the Summary view for a Library.
 */
@QueryBinding("com.vmware.content.LibraryModel")
public class LibrarySummaryData extends BaseSummaryData {
   /**
    * Raw List; only element 0 is read, and it is cast to StorageBacking, so an element of another
    * type would throw ClassCastException.
    */
   @Property(value = "com.vmware.content.LibraryModel/storageBackings")
   private List storageBacking;

   @Property(value = "com.vmware.content.LibraryModel/libraryType.@formatted")
   private String type;

   @Property(value = "com.vmware.content.LibraryModel/fileSizeInBytes.@formatted")
   private String size;

   /**
    * Added to numOfTemplates to form the single item-count row.
    */
   @Property(value = "com.vmware.content.LibraryModel/numberOfOther")
   private long numOfOther;

   @Property(value = "com.vmware.content.LibraryModel/numberOfTemplates")
   private long numOfTemplates;

   @Property(value = "com.vmware.content.LibraryModel/securityPolicyName")
   private String securityPolicyName;

   @Property(value = "com.vmware.content.LibraryModel/optimizationInfo/optimizeRemotePublishing.@formatted")
   private String optimized;

   @Property(value = "com.vmware.content.LibraryModel/creationTime")
   private GregorianCalendar createdTime;

   @Property(value = "com.vmware.content.LibraryModel/lastModifiedTime")
   private GregorianCalendar modifiedTime;

   @Property(value = "com.vmware.content.LibraryModel/lastSyncTime")
   private GregorianCalendar lastSyncTime;

   @Override
   public LabelValue[] getSummaryItems() {
      // The default label is used when there is no usable first backing: a null list, an empty
      // list, or a null first element.
      String stbType = Util.getLocalizedString("fileSystem");

      if (storageBacking != null && !storageBacking.isEmpty() &&
         storageBacking.get(0) != null) {
         Object stb = storageBacking.get(0);
         // The string form of the backing type's enum value is used directly as the localization
         // key.
         stbType = Util.getLocalizedString(((StorageBacking) stb).getType()
               .getEnumValue().toString());
      }

      // Assigns the field, not a local, so the default stays on this instance.
      if (optimized == null) {
         optimized = Util.getLocalizedString("no");
      }

      if (securityPolicyName == null) {
         securityPolicyName = Util.getLocalizedString("notApplied");
      }

      // The item count is numOfOther + numOfTemplates; for example, 3 other items and 2 templates
      // show 5.
      return new LabelValue[]{new LabelValue("summaryView.type", type), new LabelValue(
         "library.summaryView.securityPolicyName", securityPolicyName),
         new LabelValue("library.summaryView.backing.label", stbType),
            new LabelValue("library.summaryView.fileSize", size),
            new LabelValue("library.summaryView.numberOfItems",
               (numOfOther + numOfTemplates)),
            new LabelValue("library.summaryView.optimized", optimized),
            new LabelValue("summaryView.created", new DateValue(createdTime)),
            new LabelValue("summaryView.lastModified",
               new DateValue(modifiedTime)),
            new LabelValue("summaryView.lastSync",
               new DateValue(lastSyncTime))};
   }
}
