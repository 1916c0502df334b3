package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.data.QueryDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for the host client property providers. It gives subclasses the shared data service and
 * helpers for batch property lookup.
 */
public abstract class HostClientPropertyProviderBase implements PropertyProviderBean {
   private static final String VM_CONFIG = "config";
   protected DataService _dataService;
   private static final Log _logger = LogFactory.getLog(HostClientPropertyProviderBase.class);

   public HostClientPropertyProviderBase(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Returns all VM that are either normal or primary Fault Tolerance.
    *
    * @param vmRefs the VM references
    * @return the VMs that are either normal or primary Fault Tolerance
    * @throws Exception
    *            if DataService failed for some reason
    */
   protected List<ManagedObjectReference> getAllNormalVMOrPrimaryFTVM(ManagedObjectReference[] vmRefs) throws Exception {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      if (ArrayUtil.isNullOrEmpty(vmRefs)) {
         return result;
      }

      String[] properties = new String[] {
         VM_CONFIG
      };

      QueryUtil.PropertyValueMap propertyValueMap;
      try {
         propertyValueMap = QueryDataUtil.getPropertiesValue(_dataService, vmRefs, properties);
      } catch (ManagedObjectNotFound ex) {
         // race condition - one of the vms was deleted while we were trying to get it's properties
         _logger.debug("Can't get VMs are either normal or primary Fault Tolerance.", ex);
         return result;
      }

      for (ManagedObjectReference vmRef : vmRefs) {
         ConfigInfo config = (ConfigInfo) getPropertyValue(propertyValueMap, vmRef, VM_CONFIG, null);

         // VMs without a config value are left out.
         if (config != null) {
            FaultToleranceConfigInfo ftInfo = config.getFtInfo();
            boolean isTemplate = config.isTemplate();
            // A VM is kept only if it has no FT info or an FT role of at most 1, and it is not a
            // template.
            if ((ftInfo == null || ftInfo.getRole() <= 1) && !isTemplate) {
               result.add(vmRef);
            }
         }
      }

      return result;
   }

   /**
    * Gets a property value of an object from a backing object map.
    *
    * @param propertiesValueMap
    *            map containing properties for all objects
    * @param entity
    *            the entity to be extracted
    * @param propertyName
    *            name of the property
    * @param defaultValue
    *            default value if the property is not present in the map
    * @return value for the given property
    */
   protected Object getPropertyValue(QueryUtil.PropertyValueMap propertiesValueMap, ManagedObjectReference entity, String propertyName,
         Object defaultValue) {
      PropertyValue propertyValue = propertiesValueMap.getProperty(entity, propertyName);
      if (propertyValue != null) {
         return propertyValue.value;
      }

      return defaultValue;
   }
}
