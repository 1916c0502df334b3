/*
 * Reports an issue when a VM's hardware version is marked as not runnable by its environment
 * browser. getIssues makes two DataService lookups in sequence. The first reads the VM's name,
 * config.version and environmentBrowser. The second reads optionDescriptors from that browser,
 * which is why it must come after the first. A missing version, browser or descriptor list ends
 * with a warning and no issue, while query exceptions are logged and rethrown as RuntimeException.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * How it works
 * - Retrieves VM's config.version (hardware version) and its environment browser
 * - Retrieves the config option descriptors from the environment browser
 * - If the descriptor matching the VM's hardware version says the version cannot run,
 *   an issue is created; its details tell whether an upgrade is supported
 */
@type("Issue,VmCompatibilityIssue")
public class VmCompatibilityIssueAdapter extends IssueAdapterBase {
   private static final String VM_COMPATIBILITY_ISSUE_TYPE = "VmCompatibilityIssue";
   private static final String VM_NAME_PROPERTY = "name";
   /**
    * The hardware version string read here is compared with each descriptor's key.
    */
   private static final String VERSION_PROPERTY = "config.version";
   private static final String ENV_BROWSER_PROPERTY = "environmentBrowser";
   private static final String CONFIG_OPTION_DESCRIPTORS_PROPERTY = "optionDescriptors";

   private static final Log _logger = LogFactory.getLog(VmCompatibilityIssueAdapter.class);
   /**
    * Set once in the constructor and used for both the VM and the environment browser lookups.
    */
   private DataService _dataService;

   public VmCompatibilityIssueAdapter(DataService dataService) {
      super(VM_COMPATIBILITY_ISSUE_TYPE);
      this._dataService = dataService;
   }

   /**
    * Reads VM properties, then the browser's descriptors, then scans them for the VM's version.
    * The result is empty unless the matching descriptor has runSupported false.
    */
   protected IssueData[] getIssues(QuerySpec qs, RequestContext requestContext) {
      Object entity = extractEntityFromQuerySpec(qs);
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity, VirtualMachine.class)) {
         String vmName = null, currentHwVersion = null;
         ManagedObjectReference envBrowser = null;
         ConfigOptionDescriptor[] descriptors = null;
         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  VM_NAME_PROPERTY, VERSION_PROPERTY, ENV_BROWSER_PROPERTY);
            // Values are matched by property name, so their order in the result does not matter
            // and unexpected names are ignored.
            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VERSION_PROPERTY.equals(propertyValue.propertyName)) {
                  currentHwVersion = (String)propertyValue.value;
               } else if (ENV_BROWSER_PROPERTY.equals(propertyValue.propertyName)) {
                  envBrowser = (ManagedObjectReference)propertyValue.value;
               }
            }
            // A missing name is only logged; the issue may still be reported with a null
            // entityName.
            if (vmName == null) {
               _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
            }
            if (currentHwVersion == null) {
               _logger.warn(String.format("Cound not retrieve hw version for %s", entity.toString()));
               return new IssueData[0];
            }
            if (envBrowser == null) {
               _logger.warn(String.format("Cound not retrieve environment browser for %s", entity.toString()));
               return new IssueData[0];
            }
            // This second query needs the browser reference obtained above.
            propertyValues = QueryUtil.getProperties(_dataService, envBrowser, CONFIG_OPTION_DESCRIPTORS_PROPERTY);
            // A null or empty result means no descriptors to compare against, so no issue is
            // reported.
            if (propertyValues == null || propertyValues.length == 0) {
               _logger.warn(String.format("Cound not retrieve config option descriptors for %s", entity.toString()));
               return new IssueData[0];
            }
            // Only the first property value is used; a value of another type throws
            // ClassCastException, which the catch below rethrows.
            descriptors = (ConfigOptionDescriptor[]) propertyValues[0].value;
         } catch(Exception e) {
            _logger.error(String.format("Error retrieving VM properties for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         // Both flags default to true, so a version with no matching descriptor key produces no
         // issue.
         boolean isRunSupported = true;
         boolean isUpgradeSupported = true;
         for(ConfigOptionDescriptor descriptor : descriptors) {
            if (currentHwVersion.equals(descriptor.key)) {
               // A null flag counts as supported. Example: a descriptor with key "v1",
               // runSupported false and upgradeSupported null, matched by config.version "v1",
               // yields an issue whose details is true.
               isRunSupported = descriptor.runSupported == null ? true : descriptor.runSupported;
               isUpgradeSupported = descriptor.upgradeSupported == null ? true : descriptor.upgradeSupported;
               // The first matching descriptor decides; any later one with the same key is
               // ignored.
               break;
            }
         }
         // A runnable hardware version is not an issue.
         if (isRunSupported) {
            return new IssueData[0];
         }

         String description = Util.getLocalizedString("issue.vmCompatibility");
         IssueInfo issueInfo = new IssueInfo();
         issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmCompatibility.displayName");
         issueInfo.description = description;
         issueInfo.entity = entity;
         issueInfo.entityName = vmName;
         // Details carries the Boolean upgrade flag. The status field is never assigned here, so
         // it keeps IssueInfo's default.
         issueInfo.details = isUpgradeSupported;

         IssueData issueData = new IssueData();
         // The key is the reference's toString(), one per VM.
         issueData.key = entity.toString();
         issueData.issueInfo= issueInfo;
         return new IssueData[] { issueData };
      }

      return new IssueData[0];
   }
}
