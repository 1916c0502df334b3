/*
 * Reports a single warning issue for a powered-on virtual machine whose VMware Tools version
 * status calls for an install or an upgrade. getIssues ignores any entity that is not a
 * VirtualMachine reference, then fetches the name, power state, Tools running status and Tools
 * version status in one data service query. A failed query is logged and rethrown, while a VM that
 * is not powered on or has no version status yields an empty array. Otherwise the version status
 * picks a localized install or upgrade description, and the result is wrapped in an IssueInfo.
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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issue adapter implementation which provides issues related to VM Tools status
 */
@type("Issue,VmToolsIssue")
public class VmToolsIssueAdapter extends IssueAdapterBase {

   private static final String VM_TOOLS_ISSUE_TYPE = "VmToolsIssue";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String POWER_STATE_PROPERTY = "summary.runtime.powerState";
   private static final String RUNNING_STATUS_PROPERTY = "summary.guest.toolsRunningStatus";
   private static final String VERSION_STATUS_PROPERTY
         = "summary.guest.toolsVersionStatus2";

   private static final Log _logger = LogFactory.getLog(VmToolsIssueAdapter.class);

   /**
    * Set once in the constructor and used only for the property query in getIssues.
    */
   private DataService _dataService;

   /**
    * Constructor
    */
   public VmToolsIssueAdapter(DataService dataService) {
      super(VM_TOOLS_ISSUE_TYPE);
      _dataService = dataService;
   }

   /**
    * Check for issues related to the VMware Tools version of a powered-on virtual machine
    */
   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext context) {

      Object entity = extractEntityFromQuerySpec(querySpec);

      // Non-reference entities and references to other managed object types return no issues
      // before any data service call.
      if (!(entity instanceof ManagedObjectReference)
            || !ManagedObjectUtil.isOfType((ManagedObjectReference)entity,
                  VirtualMachine.class.getSimpleName())) {
         return new IssueData[0];
      }

      // Each stays null if its property is missing from the query results, and the later checks
      // rely on that.
      String vmName = null;
      VirtualMachine.PowerState powerState = null;
      String toolsRunningStatus = null;
      String toolsVersionStatus = null;

      try {
         // retrieve data from data service
         PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService,
               entity,
               new String[] {VM_NAME_PROPERTY, POWER_STATE_PROPERTY,
                     RUNNING_STATUS_PROPERTY, VERSION_STATUS_PROPERTY});

         // process results
         for (PropertyValue propertyValue : propertyValues) {
            // Matching is by property name, so the order of the returned values does not matter
            // and names not listed here are ignored.
            if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
               vmName = (String)propertyValue.value;
            } else if (VERSION_STATUS_PROPERTY.equals(propertyValue.propertyName)) {
               toolsVersionStatus = (String)propertyValue.value;
            } else if (RUNNING_STATUS_PROPERTY.equals(propertyValue.propertyName)) {
               toolsRunningStatus = (String)propertyValue.value;
            } else if (POWER_STATE_PROPERTY.equals(propertyValue.propertyName)) {
               powerState = (VirtualMachine.PowerState)propertyValue.value;
            }
         }
         // check if name is retrieved, else warn
         if (vmName == null) {
            // A missing name is only logged, and the issue is still built with a null entityName.
            _logger.warn(String.format("Cound not retrieve VM name for %s",
                  entity.toString()));
         }
      } catch (Exception e) {
         _logger.error(String.format("Error retrieving VM tools version status for %s",
                  entity.toString()), e);
         // Wrapping the failure means the caller gets an exception instead of a partial or empty
         // result.
         throw new RuntimeException(e);
      }

      // if VM is not powered on, exit
      if (!VirtualMachine.PowerState.poweredOn.equals(powerState)) {
         return new IssueData[0];
      }

      // if unable to retrieve Tools version status, exit (unable to build description)
      if (toolsVersionStatus == null) {
         _logger.warn(
               String.format("Cound not retrieve VMware Tools version for %s",
                     entity.toString()));
         return new IssueData[0];
      }

      // no issue is reported if Tools are up to date
      if (GuestInfo.ToolsVersionStatus.guestToolsCurrent.equals(
            GuestInfo.ToolsVersionStatus.valueOf(toolsVersionStatus))
            || GuestInfo.ToolsVersionStatus.guestToolsSupportedNew.equals(
                  GuestInfo.ToolsVersionStatus.valueOf(toolsVersionStatus))
            || GuestInfo.ToolsVersionStatus.guestToolsUnmanaged.equals(
                  GuestInfo.ToolsVersionStatus.valueOf(toolsVersionStatus))) {
         return new IssueData[0];
      }

      String description;

      // Of the statuses that get this far, only guestToolsNotInstalled gets the install text, and
      // every other status gets the upgrade text.
      if (GuestInfo.ToolsVersionStatus.guestToolsNotInstalled.equals(
            GuestInfo.ToolsVersionStatus.valueOf(toolsVersionStatus))) {
         description = Util.getLocalizedString("tools.install");
      } else {
         description = Util.getLocalizedString("tools.upgrade");
      }

      // build valid details & issue data structures
      final IssueInfo issueInfo = new IssueInfo();
      issueInfo.description = description;
      issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmTools.displayName");
      issueInfo.entity = entity;
      issueInfo.entityName = vmName;
      // Joins both statuses with a bar, for example "guestToolsRunning|guestToolsNotInstalled",
      // and a missing running status appears as "null".
      issueInfo.details = toolsRunningStatus + "|" + toolsVersionStatus;
      issueInfo.status = IssueStatus.WARNING;

      IssueData issueData = new IssueData();
      // The key is the entity's string form, so each VM yields at most one issue here.
      issueData.key = entity.toString();
      issueData.issueInfo = issueInfo;
      return new IssueData[] { issueData };
   }
}
