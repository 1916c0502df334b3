package com.vmware.vsphere.client.vapp.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.vApp.ProductInfo;
import com.vmware.vsphere.client.common.model.BaseSummaryData;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * View model class for Summary portlet
 *  - Only three properties are displayed in the Summary portlet.
 * </pre>
 */
@QueryBinding("VirtualApp")
public final class VAppSummaryData extends BaseSummaryData {

   /**
    * Product information of the vApp; only the first entry is displayed.
    */
   @Property("VirtualApp/vAppConfig/product")
   ProductInfo[] products;
   
   /**
    * vApp, virtual machine or a pool of hosts memory usage in MB.
    */
   @Property("VirtualApp/summary/quickStats/guestMemoryUsage")
   public long memoryUsageMb;
   
   /**
    * The basic CPU performance counter.
    * vAPP, virtual machine or a pool of hosts CPU usage in MHz.
    */
   @Property("VirtualApp/summary/quickStats/overallCpuUsage")
   public long cpuUsageMhz;
   
   @Override
   public LabelValue[] getSummaryItems() {
      // Items appear in this order: product name, vendor, version, each read from the first
      // product entry.
      ProductInfo product = (products != null && products.length > 0) ? products[0] : null;
      return new LabelValue[] {
         new LabelValue("VAppSummaryView.product", format(product != null ? product.name : null)),
         new LabelValue("VAppSummaryView.vendor", format(product != null ? product.vendor : null)),
         new LabelValue("VAppSummaryView.version", format(product != null ? product.version : null))
      };
   }
   
   @Override
   public Badge[] getBadges() {
     // This portlet never shows badges; it returns an empty array rather than null.
     return new Badge[0];
   }

   /**
    * Null or empty values become "--" so a missing product field still shows a placeholder.
    * Whitespace-only strings pass through unchanged.
    */
   private String format(String str) {
      if (StringUtils.isEmpty(str)) {
         return "--";
      }
      return str;
   }
}
