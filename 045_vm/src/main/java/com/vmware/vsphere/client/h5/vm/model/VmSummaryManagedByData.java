/*
 * Supplies summary data for a machine handled by an extension: one row from managedByInfo and one
 * badge from the 32-pixel icon, with no resource icons. Both are left out when managedByInfo is
 * empty, and the badge also needs icon image data.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

/**
 * Provides summary item for VM that is managed by/handled by a vCenter extension
 */
@QueryBinding("VirtualMachine")
public final class VmSummaryManagedByData extends BaseSummaryData implements ResourceIconData {

   @Property("VirtualMachine/managedByInfo")
   public String managedByInfo;

   @Property("VirtualMachine/managedByIcon32")
   public RemoteImageSpec managedByIcon32;

   public LabelValue[] getSummaryItems() {
      // An empty array rather than null when there is no managed-by text.
      if (!StringUtil.isNullOrEmpty(this.managedByInfo)) {
         return (new LabelValue[] { new LabelValue("summaryView.managedBy", this.managedByInfo) });
      }
      return new LabelValue[0];
   }

   public ResourceIconData.ResourceIcon[] getResourceIcons() {
      return new ResourceIconData.ResourceIcon[0];
   }

   @Override
   public Badge[] getBadges() {
      // Without the text, the icon object or its image data there is no badge.
      if (StringUtil.isNullOrEmpty(managedByInfo) ||
            managedByIcon32 == null || StringUtil.isNullOrEmpty(managedByIcon32.imageData)) {
         return new Badge[0];
      }

      // managedByInfo is the only argument put into the localized text; the last argument is true
      // here, where the other badges pass false.
      Badge managedByBadge = new Badge("", managedByIcon32.imageData,
            Util.getLocalizedString("summaryView.badge.managedBy", 
                  new String[]{ managedByInfo }), true);
      return new Badge[]{ managedByBadge };
   }
}
