/*
 * Supplies the summary portlet for a VcExtension object. The query layer fills vcExtensionSummary
 * from the bound property. getSummaryItems turns its solution name, vendor, version and vCenter
 * reference into label/value rows, and getResourceIcons shows database usage and key count as two
 * icon rows. Both methods read only that one field, so it must be filled before either is called.
 */
package com.vmware.vsphere.client.vcextension.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceIconData;
import com.vmware.vsphere.client.commonservice.util.Util;
import com.vmware.vsphere.client.vcextension.api.H5VcExtensionSummaryData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Info Block Data class for VcExtension's Summary portlet.
 * Specifies what data will be shown in the info block within the portlet.
 */
@QueryBinding("VcExtension")
public final class VcExtensionSummaryInfoBlockData extends BaseSummaryData implements ResourceIconData {

   private static final Log _logger = LogFactory.getLog(VcExtensionSummaryInfoBlockData.class);

   /**
    * Every value shown comes from this field. Neither method checks it or its vCenterServer member
    * for null, so a missing value ends in a NullPointerException.
    */
   @Property("VcExtension/h5VcExtensionSummary")
   public H5VcExtensionSummaryData vcExtensionSummary;

   @Override
   public LabelValue[] getSummaryItems() {

      List<LabelValue> summaryItems = new ArrayList<LabelValue>();

      // Add solution name
      LabelValue solutionName =
            new LabelValue("ObjectView.summary.solutionNameLabel", vcExtensionSummary.solutionName);
      summaryItems.add(solutionName);

      // Add vendor
      LabelValue vendorName =
            new LabelValue("ObjectView.summary.vendorNameLabel", vcExtensionSummary.vendorName);
      summaryItems.add(vendorName);

      // Add version
      LabelValue version =
            new LabelValue("ObjectView.summary.versionLabel", vcExtensionSummary.version);
      summaryItems.add(version);

      // Add reference to managed object
      Pair<String, ManagedObjectReference> managedObjectRef =
            new Pair<String, ManagedObjectReference>(vcExtensionSummary.vCenterServer.managedObjectName,
                  vcExtensionSummary.vCenterServer.managedObjectReference);
      // The vCenter row's value is a pair of the server name and its managed object reference,
      // built from vCenterServer, rather than a plain string.
      LabelValue vcenterServer =
            new LabelValue("ObjectView.summary.vCenterNameLabel", managedObjectRef);
      summaryItems.add(vcenterServer);

      // Rows keep the order they were added in: solution name, vendor, version, then vCenter.
      return  summaryItems.toArray(new LabelValue[0]);
   }

   @Override
   public ResourceIcon[] getResourceIcons() {

      String usedSpace;
      // Zero or negative usage counts as unknown and shows the localized not-available text, so 0
      // bytes prints that text rather than a zero size.
      if (vcExtensionSummary.databaseByteUsage > 0) {
         // Positive byte counts are formatted as a storage size string using the arguments shown.
         usedSpace = FormatUtil.getStorageFormatted(vcExtensionSummary.databaseByteUsage,
               1L, -1L);
      } else {
         usedSpace = Util.getLocalizedString("value.notAvailable");
      }
      String keyCounts;
      // The key count follows the same rule: 42 prints "42", while 0 prints the not-available
      // text.
      if (vcExtensionSummary.databaseKeyCount > 0) {
         keyCounts = String.valueOf(vcExtensionSummary.databaseKeyCount);
      } else {
         keyCounts = Util.getLocalizedString("value.notAvailable");
      }

      // The first icon carries the formatted database usage and the second carries the key count.
      return new ResourceIcon[] {
            new ResourceIcon("summary.dbUsage", usedSpace, "vcextension-ui-icon-storage24x"),
            new ResourceIcon("summary.dbUsage", keyCounts, "vcextension-ui-icon-key_24x")};
   }
}
