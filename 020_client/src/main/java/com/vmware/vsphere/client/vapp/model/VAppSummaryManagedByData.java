package com.vmware.vsphere.client.vapp.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import org.apache.commons.lang3.StringUtils;

/**
 * vApp Summary ManagedBy portlet data model
 */
@QueryBinding("VirtualApp")
public final class VAppSummaryManagedByData extends BaseSummaryData implements ResourceIconData {

   /**
    * The value contains the extension id of the extension managing the vApp
    */
   @Property("VirtualApp/managedByInfo")
   String managedByInfo;

   /**
    * The image containing the icon of the managing extension.
    */
   @Property("VirtualApp/managedByIcon32")
   RemoteImageSpec managedByIcon32;

   @Override
   public LabelValue[] getSummaryItems() {
      // Show the portlet only if managedByInfo is available.
      if (StringUtils.isNotEmpty(managedByInfo)) {
         // The extension id is shown as it is, with no placeholder formatting.
         return new LabelValue[] {
            new LabelValue("summaryView.managedBy", managedByInfo)
         };
      } else {
         return new LabelValue[0];
      }
   }

   @Override
   public ResourceIcon[] getResourceIcons() {
     // This portlet never shows resource icons; it always returns an empty array.
     return new ResourceIcon[0];
   }

   @Override
   public Badge[] getBadges() {
      // Show badge only if extension is registered.
      if (StringUtils.isNotEmpty(managedByInfo)
            && (managedByIcon32 != null)
            && StringUtils.isNotEmpty(managedByIcon32.imageData)) {
         // The extension id fills the argument of the localized managedBy message.
         Badge summaryBadge = new Badge("", managedByIcon32.imageData, Util
               .getLocalizedString("vapp.summaryView.badge.managedBy", new String[] {managedByInfo}), true);
         return new Badge[] {summaryBadge};
      } else {
         return new Badge[0];
      }
   }
   
   private String format(String str) {
      if (str.isEmpty()) {
         return "--";
      }
      return str;
   }
}
