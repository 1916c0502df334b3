/*
 * Shows which solution manages a VM: the managedByInfo text becomes at most one summary item and,
 * with a 32-pixel icon, at most one badge; no resource icons are shown.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import org.apache.commons.lang3.StringUtils;

 /**
 * The VmSummaryManagedByData class represents the information regarding the 
 * managedBy property of the virtual machine.
 *
 */
@QueryBinding("VirtualMachine")
public final class VmSummaryManagedByData extends BaseSummaryData implements ResourceIconData {

   @Property("VirtualMachine/managedByInfo")
   public String managedByInfo;

   @Property("VirtualMachine/managedByIcon32")
   public RemoteImageSpec managedByIcon32;

   @Override
   public LabelValue[] getSummaryItems() {
      // With no text the result is an empty array rather than an empty row.
      if (StringUtils.isNotEmpty(managedByInfo)) {
         return new LabelValue[] { new LabelValue("summaryView.managedBy",
               managedByInfo) };
      }

      return new LabelValue[0];
   }

   @Override
   public ResourceIcon[] getResourceIcons() {

      return new ResourceIcon[0];
   }

   public Badge[] getBadges() {
      // The badge needs the text, the icon and its image data; the tooltip is the localized
      // managed-by message with managedByInfo filled in, and the final flag is true, unlike the
      // badges in VmSummaryData.
      if (StringUtils.isNotEmpty(managedByInfo) && managedByIcon32 != null
            && StringUtils.isNotEmpty(managedByIcon32.imageData)) {
         return new Badge[] { new Badge("", managedByIcon32.imageData,
               ModulesApiUtil.getString("summaryView.badge.managedBy", managedByInfo), true) };
      }

      return new Badge[0];
   }
}
