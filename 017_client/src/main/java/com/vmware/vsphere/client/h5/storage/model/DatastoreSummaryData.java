/*
 * Supplies a datastore's summary view from query-bound capacity, free space, URL, type and IORM
 * fields. Used space is capacity minus free space. It feeds both the single resource meter and its
 * percentage. getSummaryItems shows the localized type and the URL. getBadges adds an IORM badge
 * only when isIormEnabled reports true.
 */
package com.vmware.vsphere.client.h5.storage.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("Datastore")
public final class DatastoreSummaryData extends BaseSummaryData implements ResourceMeterData {

   @Property("Datastore/specificType")
   private String specificType;

   @Property("Datastore/summary/capacity")
   private long capacity;

   @Property("Datastore/info/freeSpace")
   private long freeSpace;

   @Property("Datastore/info/url")
   private String location;

   @Property("Datastore/capability/storageIORMSupported")
   private boolean storageIORMSupported;

   @Property("Datastore/iormConfiguration")
   private StorageResourceManager.IORMConfigInfo iormConfiguration;

   /**
    * Used space derived from the two query values, so capacity 100 with 40 free gives 60.
    */
   public long getReservedCapacity() {
      return capacity - freeSpace;
   }

   /**
    * Reads the enabled flag only when the datastore reports IORM support and a configuration is
    * present. A missing configuration yields false instead of a null dereference.
    */
   public boolean isIormEnabled() {
      if (storageIORMSupported && iormConfiguration != null) {
         return iormConfiguration.enabled;
      } else {
         return false;
      }
   }

   @Override
   public LabelValue[] getSummaryItems() {
      // The type label is localized through H5StorageUtil, while the URL is passed through as
      // queried and may be null.
      LabelValue[] labels = new LabelValue[] {
            new LabelValue("datastore.summary.properties.type",
                  H5StorageUtil.localizeDatastoreSpecificType(specificType)),
            new LabelValue("datastore.summary.properties.url", location) };
      return labels;
   }

   @Override
   public ResourceMeter[] getResourceMeters() {
      // All three strings use the same FormatUtil arguments, so free, used and capacity render
      // consistently.
      final String freeStorage = FormatUtil.getStorageFormatted(freeSpace, 1, -1);
      final String usedStorage = FormatUtil.getStorageFormatted(getReservedCapacity(), 1, -1);
      final String capacityStorage = FormatUtil.getStorageFormatted(capacity, 1, -1);
      // Returns exactly one meter, whose percentage comes from used space over capacity via
      // ModulesApiUtil.
      return new ResourceMeter[] {
            new ResourceMeter("StorageResourceDataItem.StorageLabel", freeStorage, usedStorage,
                  capacityStorage, ModulesApiUtil
                        .getPercentageUsage(getReservedCapacity(), capacity)) };
   }

   /**
    * The array has zero or one entries, depending on isIormEnabled.
    */
   public Badge[] getBadges() {
      List<Badge> result = new ArrayList<Badge>();
      if (isIormEnabled()) {
         result.add(new Badge("icon-vSphere-iormEnabled", "datastore.summary.badges.iorm", false));
      }
      return result.toArray(new Badge[result.size()]);
   }
}
