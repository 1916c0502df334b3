/*
 * For a powered-on VM, reports a warning when the tools version status is anything other than
 * current, supported-new or unmanaged. getIssues reads name, power state, running status and
 * version status in one DataService call. It then filters first by power state and then by the
 * parsed version status. The not-installed status picks the install message; every other reported
 * status picks the upgrade message and its descriptionKey. Non-VM entities, other power states and
 * a missing version status yield no issue, and query failures are logged and rethrown.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.IssueInfo;
import com.vmware.vise.core.model.monitor.IssueStatus;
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
 * Adapter for VM tools issues. This issue type describes the following situation:
 * VM is powered on
 * VMware tools is not installed/ is out of date
 *
 * The 'details' property of the issue holds the tools running status and version status,
 * separated by '|'.
 */
@type("Issue,VmToolsIssue")
public class VmToolsIssueAdapter extends IssueAdapterBase {
   private static final String VM_TOOLS_ISSUE_TYPE = "VmToolsIssue";

   private static final String VM_NAME_PROPERTY = "name";
   private static final String POWER_STATE_PROPERTY = "summary.runtime.powerState";
   private static final String RUNNING_STATUS_PROPERTY = "summary.guest.toolsRunningStatus";
   /**
    * Read as a String and parsed with GuestInfo.ToolsVersionStatus.valueOf before it is compared.
    */
   private static final String VERSION_STATUS_PROPERTY = "summary.guest.toolsVersionStatus2";

   private static final Log _logger = LogFactory.getLog(VmToolsIssueAdapter.class);
   /**
    * Set once in the constructor and used for the single property lookup per request.
    */
   private DataService _dataService;

   public VmToolsIssueAdapter(DataService dataService) {
      super(VM_TOOLS_ISSUE_TYPE);
      _dataService = dataService;
   }

   /**
    * Returns one WARNING issue for a powered-on VM whose tools need installing or upgrading,
    * otherwise an empty array.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec qs, RequestContext context) {
      Object entity = extractEntityFromQuerySpec(qs);
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity, VirtualMachine.class.getSimpleName())) {
         String vmName = null;
         VirtualMachine.PowerState powerState = null;
         String runningStatus = null, versionStatus = null;
         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  VM_NAME_PROPERTY, POWER_STATE_PROPERTY, RUNNING_STATUS_PROPERTY, VERSION_STATUS_PROPERTY);
            // Values are matched by property name, so their order in the result does not matter.
            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VERSION_STATUS_PROPERTY.equals(propertyValue.propertyName)) {
                  versionStatus = (String)propertyValue.value;
               } else if (RUNNING_STATUS_PROPERTY.equals(propertyValue.propertyName)) {
                  runningStatus = (String)propertyValue.value;
               } else if (POWER_STATE_PROPERTY.equals(propertyValue.propertyName)) {
                  // The power state arrives as the binding's enum and is compared to poweredOn
                  // below.
                  powerState = (VirtualMachine.PowerState)propertyValue.value;
               }
            }
            // A missing name is only logged; the warning can still be issued with a null
            // entityName.
            if (vmName == null) {
               _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
            }
         } catch(Exception e) {
            _logger.error(String.format("Error retrieving VM tools version status for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         // Calling equals on the constant makes a null power state count as not powered on, so no
         // issue is reported.
         if (!VirtualMachine.PowerState.poweredOn.equals(powerState)) {
            return new IssueData[0];
         }

         // Checked before the parse below, so a missing status ends with a warning and no issue.
         if (versionStatus == null) {
            _logger.warn(String.format("Cound not retrieve VMware Tools version for %s", entity.toString()));
            return new IssueData[0];
         }
         // Statuses current, supported-new and unmanaged are acceptable. Example:
         // guestToolsNotInstalled passes all three exclusions and takes the install branch.
         if (!GuestInfo.ToolsVersionStatus.guestToolsCurrent.equals(GuestInfo.ToolsVersionStatus.valueOf(versionStatus))
               && !GuestInfo.ToolsVersionStatus.guestToolsSupportedNew.equals(GuestInfo.ToolsVersionStatus.valueOf(versionStatus))
               && !GuestInfo.ToolsVersionStatus.guestToolsUnmanaged.equals(GuestInfo.ToolsVersionStatus.valueOf(versionStatus))) {
            String description = null;
            // Stays null for the install branch; only the upgrade branch sets a key.
            String descriptionKey = null;

            if (GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.equals(GuestInfo.ToolsVersionStatus.valueOf(versionStatus))) {
               description = Util.getLocalizedString("tools.install");
            } else {
               // tools are installed, but need to upgraded
               description = Util.getLocalizedString("tools.upgrade");
               descriptionKey = "tools.upgrade";
            }

            // The details concatenation writes a null running status as the text "null", e.g.
            // "null|guestToolsNotInstalled".
            IssueInfo issueInfo = new IssueInfo();
            issueInfo.description = description;
            issueInfo.descriptionKey = descriptionKey;
            issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmTools.displayName");
            issueInfo.entity = entity;
            issueInfo.entityName = vmName;
            // running status and version status of the tools, separated by '|'
            issueInfo.details = runningStatus + "|" + versionStatus;
            issueInfo.status = IssueStatus.WARNING;

            IssueData data = new IssueData();
            // The key is the reference's toString(), one per VM.
            data.key = entity.toString();
            data.issueInfo = issueInfo;
            return new IssueData[] { data };
         } else {
            // Acceptable tools status, so there is nothing to report.
            return new IssueData[0];
         }
      }
      return new IssueData[0];
   }
}
