/*
 * Builds a summary of an extension from its description label, version and company, plus the
 * vCenter server it belongs to and optional database usage figures.
 */
package com.vmware.vsphere.client.vcextension.api;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;

import org.apache.commons.lang.Validate;

/**
 * Holds a summary of the data that is related to an H5 VC extension.
 */
public class H5VcExtensionSummaryData {

   public String solutionName;
   public String version;
   public String vendorName;
   public H5NamedMoRef vCenterServer;
   /**
    * -1 marks absent usage data; the constructor keeps it whenever dbUsage is null.
    */
   public long databaseByteUsage = -1;
   public long databaseKeyCount = -1;

   private final static long VALUE_UNDEFINED = -1;

   public H5VcExtensionSummaryData(Extension ext, H5NamedMoRef vCenterServer,
         ExtensionManager.ExtensionDataUsage dbUsage) throws Exception {
      Validate.notNull(ext, "Extension must not be null");
      Validate.notNull(vCenterServer, "vCenter server must not be null");

      // Reads ext.description directly, so an extension whose description is null fails here
      // rather than in Validate.
      solutionName = ext.description.label;
      version = ext.version;
      vendorName = ext.company;
      this.vCenterServer = vCenterServer;

      // Without usage data both database fields stay at -1 instead of 0.
      if (dbUsage != null) {
         databaseByteUsage = dbUsage.size;
         databaseKeyCount = dbUsage.numKeys;
      }
   }

   public H5VcExtensionSummaryData() {
   }
}
