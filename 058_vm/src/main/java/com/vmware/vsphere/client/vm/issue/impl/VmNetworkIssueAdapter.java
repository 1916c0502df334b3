/*
 * Raises a warning issue for a virtual machine that has no network adapter. getIssues reads the
 * VM's name and its hardware device list in one query and counts the devices that are
 * VirtualEthernetCard instances. It returns an issue only when that count is zero. A missing name
 * is logged but still produces the issue with a null entity name. Query failures are logged and
 * rethrown wrapped in a RuntimeException.
 */
package com.vmware.vsphere.client.vm.issue.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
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
 * Issue adapter for VmNetworkIssue.
 */
@type("Issue,VmNetworkIssue")
public class VmNetworkIssueAdapter extends IssueAdapterBase {

   private static final String VM_NETWORK_ISSUE_TYPE = "VmNetworkIssue";
   private static final String VM_NAME_PROPERTY = "name";
   private static final String VIRTUAL_DEVICE_PROPERTY = "config.hardware.device";

   private static final Log _logger = LogFactory.getLog(VmNetworkIssueAdapter.class);

   private DataService _dataService;

   public VmNetworkIssueAdapter(DataService dataService) {
      super(VM_NETWORK_ISSUE_TYPE);
      _dataService = dataService;
   }

   @Override
   protected IssueData[] getIssues(QuerySpec querySpec, RequestContext context) {
      Object entity = extractEntityFromQuerySpec(querySpec);
      // Non-VM entities get an empty result.
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference) entity, VirtualMachine.class.getSimpleName())) {

         String vmName = null;
         int nicCount = 0;

         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  new String[] { VM_NAME_PROPERTY, VIRTUAL_DEVICE_PROPERTY });

            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VIRTUAL_DEVICE_PROPERTY.equals(propertyValue.propertyName)) {
                  VirtualDevice[] devices = (VirtualDevice[]) propertyValue.value;
                  // A null device list leaves the count at zero, which is reported as a VM without
                  // network.
                  if (devices != null) {
                     for (VirtualDevice device : devices) {
                        // The instanceof test also counts every subclass of VirtualEthernetCard as
                        // a NIC.
                        if (device instanceof VirtualEthernetCard) {
                           nicCount++;
                        }
                     }
                  }
               }
            }

            if (vmName == null) {
               _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
            }

         } catch (Exception e) {
            _logger.error(String.format("Error retrieving virtual devices for %s", entity.toString()), e);
            throw new RuntimeException(e);
         }

         // One NIC is enough to suppress the issue.
         if (nicCount > 0) {
            return new IssueData[0];
         }

         IssueInfo issueInfo = new IssueInfo();
         issueInfo.description = Util.getLocalizedString("issue.noNetwork");
         issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmNetwork.displayName");
         issueInfo.entity = entity;
         issueInfo.entityName = vmName;
         issueInfo.status = IssueStatus.WARNING;

         IssueData issueData = new IssueData();
         ManagedObjectReference vm = (ManagedObjectReference) entity;
         // The key is the managed object reference's value, so each VM gets at most one network
         // issue.
         issueData.key = vm.getValue();
         issueData.issueInfo = issueInfo;

         return new IssueData[] { issueData };
      }

      return new IssueData[0];
   }
}
