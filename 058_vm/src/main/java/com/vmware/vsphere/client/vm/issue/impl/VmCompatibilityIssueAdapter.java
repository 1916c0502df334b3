/*
 * Reports a compatibility issue for a virtual machine whose current hardware version the host
 * environment marks as not runnable. getIssues first reads the VM's name, config.version and
 * environmentBrowser, then reads the option descriptors from that environment browser. It scans
 * them for the descriptor whose key equals the version. A missing version, environment browser or
 * descriptor list yields no issue, while a missing name is only logged. Any failure during the
 * queries is logged and rethrown wrapped in a RuntimeException.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issue adapter for VmCompatibilityIssue.
 */
@type("Issue,VmCompatibilityIssue")
public class VmCompatibilityIssueAdapter extends IssueAdapterBase {

   private static final String VM_COMPATIBILITY_ISSUE_TYPE = "VmCompatibilityIssue";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String VERSION_PROPERTY = "config.version";
   private static final String ENV_BROWSER_PROPERTY = "environmentBrowser";
   private static final String CONFIG_OPTION_DESCRIPTORS_PROPERTY = "optionDescriptors";

   private static final Log _logger = LogFactory.getLog(VmCompatibilityIssueAdapter.class);

   private DataService _dataService;

   public VmCompatibilityIssueAdapter(DataService dataService) {
      super(VM_COMPATIBILITY_ISSUE_TYPE);
      _dataService = dataService;
   }

   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext context) {
      Object entity = extractEntityFromQuerySpec(querySpec);
      // Entities that are not VirtualMachine references get an empty result.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference) entity, VirtualMachine.class)) {

         String vmName = null;
         String currentHwVersion = null;
         ManagedObjectReference envBrowser = null;
         ConfigOptionDescriptor[] descriptors = null;

         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  new String[] { VM_NAME_PROPERTY, VERSION_PROPERTY, ENV_BROWSER_PROPERTY });

            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VERSION_PROPERTY.equals(propertyValue.propertyName)) {
                  currentHwVersion = (String) propertyValue.value;
               } else if (ENV_BROWSER_PROPERTY.equals(propertyValue.propertyName)) {
                  envBrowser = (ManagedObjectReference) propertyValue.value;
               }
            }

            // The name is used only for display, so its absence does not stop the check.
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

            // This second query goes to the environment browser reference, not the VM, and only
            // the first returned value is used.
            propertyValues = QueryUtil.getProperties(_dataService, envBrowser,
                  new String[] { CONFIG_OPTION_DESCRIPTORS_PROPERTY });

            if (propertyValues == null || propertyValues.length == 0) {
               _logger.warn(String.format("Cound not retrieve config option descriptors for %s", entity.toString()));
               return new IssueData[0];
            }
            descriptors = (ConfigOptionDescriptor[]) propertyValues[0].value;

         } catch (Exception e) {
            _logger.error(String.format("Error retrieving VM properties for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         // Both flags default to true. So when no descriptor key equals the VM's version string,
         // or a descriptor leaves a flag null, the version counts as supported.
         boolean isRunSupported = true;
         boolean isUpgradeSupported = true;
         for (ConfigOptionDescriptor descriptor : descriptors) {
            if (currentHwVersion.equals(descriptor.key)) {
               isRunSupported = descriptor.runSupported == null ? true : descriptor.runSupported;
               isUpgradeSupported = descriptor.upgradeSupported == null ? true : descriptor.upgradeSupported;
               break;
            }
         }

         // Only the run flag decides whether an issue is raised. The upgrade flag is just passed
         // along in the issue details.
         if (isRunSupported) {
            return new IssueData[0];
         }

         String description = Util.getLocalizedString("issue.vmCompatibility");

         IssueInfo issueInfo = new IssueInfo();
         issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmCompatibility.displayName");
         issueInfo.description = description;
         issueInfo.entity = entity;
         issueInfo.entityName = vmName;
         // Details carries a Boolean telling consumers whether an upgrade of the hardware version
         // is supported.
         issueInfo.details = isUpgradeSupported;

         IssueData issueData = new IssueData();
         // Keying by the entity's string form gives at most one compatibility issue per VM.
         issueData.key = entity.toString();
         issueData.issueInfo = issueInfo;

         return new IssueData[] { issueData };
      }

      return new IssueData[0];
   }

}
