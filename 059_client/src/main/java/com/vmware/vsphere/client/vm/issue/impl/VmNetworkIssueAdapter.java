/*
 * Reports a warning for a VM that has no virtual Ethernet cards and is not flagged as a cluster
 * VM. getIssues reads name, config.hardware.device and isClusterVM in one DataService call. It
 * counts the devices that are VirtualEthernetCard instances, then decides from the count and the
 * flag. Entities other than VirtualMachine references produce an empty array, and query failures
 * are logged and rethrown as RuntimeException.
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
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.issue.impl.IssueAdapterBase;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports a warning for VMs that have no virtual NICs, unless they are cluster VMs.
 */
@type("Issue,VmNetworkIssue")
public class VmNetworkIssueAdapter extends IssueAdapterBase {
   private static final String VM_NETWORK_ISSUE_TYPE = "VmNetworkIssue";
   private static final String VM_NAME_PROPERTY = "name";
   /**
    * Device array scanned below for VirtualEthernetCard instances.
    */
   private static final String VIRTUAL_DEVICE_PROPERTY = "config.hardware.device";
   private static final String IS_CLUSTER_VM = "isClusterVM";

   private static final Log _logger = LogFactory.getLog(VmNetworkIssueAdapter.class);
   /**
    * Set once in the constructor and used for the single property lookup per request.
    */
   private DataService _dataService;

   public VmNetworkIssueAdapter(DataService dataService) {
      super(VM_NETWORK_ISSUE_TYPE);
      this._dataService = dataService;
   }

   /**
    * Returns one WARNING issue only when nicCount stays 0 and the cluster flag is not true;
    * otherwise it returns an empty array.
    */
   @Override
   protected IssueData[] getIssues(QuerySpec qs, RequestContext requestContext) {
      Object entity = extractEntityFromQuerySpec(qs);
      if (entity instanceof ManagedObjectReference
            && ManagedObjectUtil.isOfType((ManagedObjectReference)entity, VirtualMachine.class.getSimpleName())) {
         String vmName = null;
         int nicCount = 0;
         boolean isClusterVM = false;
         try {
            PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
                  VM_NAME_PROPERTY, VIRTUAL_DEVICE_PROPERTY, IS_CLUSTER_VM);
            // Values are matched by property name, so their order in the result does not matter.
            for (PropertyValue propertyValue : propertyValues) {
               if (VM_NAME_PROPERTY.equals(propertyValue.propertyName)) {
                  vmName = (String) propertyValue.value;
               } else if (VIRTUAL_DEVICE_PROPERTY.equals(propertyValue.propertyName)) {
                  VirtualDevice[] devices = (VirtualDevice[]) propertyValue.value;
                  // A null device array leaves nicCount at 0, so such a VM is treated as having no
                  // NICs.
                  if (devices != null) {
                     for (VirtualDevice device : devices) {
                        // instanceof also counts every subclass of VirtualEthernetCard as a NIC.
                        if (device instanceof VirtualEthernetCard) {
                           nicCount += 1;
                        }
                     }
                  }
               } else if (IS_CLUSTER_VM.equals(propertyValue.propertyName)) {
                  // A null or non-Boolean value counts as not a cluster VM.
                  isClusterVM = Boolean.TRUE.equals(propertyValue.value);
               }
            }
            // A missing name is only logged; the warning can still be issued with a null
            // entityName.
            if (vmName == null) {
               _logger.warn(String.format("Cound not retrieve VM name for %s", entity.toString()));
            }
         } catch(Exception e) {
            _logger.error(String.format("Error retrieving virtual devices for %s", entity.toString()), e);
            // Failures, including casts of unexpected property types, reach the caller as an
            // unchecked exception.
            throw new RuntimeException(e);
         }

         // Both conditions must hold. Example: 0 NICs with isClusterVM true gives no issue, while
         // 0 NICs with the flag null gives a warning; one or more NICs never does.
         if (nicCount <= 0 && !isClusterVM) {
            IssueInfo issueInfo = new IssueInfo();
            issueInfo.description = Util.getLocalizedString("issue.noNetwork");
            issueInfo.typeDisplayName = Util.getLocalizedString("issue.vmNetwork.displayName");
            issueInfo.entity = entity;
            issueInfo.entityName = vmName;
            issueInfo.status = IssueStatus.WARNING;

            IssueData issueData = new IssueData();

            ManagedObjectReference vm = (ManagedObjectReference)entity;
            // The key is the reference's value string, not the entity's toString().
            issueData.key = vm.getValue();
            issueData.issueInfo = issueInfo;
            return new IssueData[] { issueData };
         } else {
            return new IssueData[0];
         }
      }
      return new IssueData[0];
   }
}
