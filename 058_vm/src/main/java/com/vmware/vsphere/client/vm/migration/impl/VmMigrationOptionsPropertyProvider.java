/*
 * Supplies the "vmMigrationOptions" property for VirtualMachine objects through the data service.
 * The constructor registers this adapter with the registry under a single type info. getProperties
 * makes one call to the migration service with all requested references and turns each returned
 * options object into a result item that carries one property value. If the service call fails,
 * resultSet.error is set and no items are returned.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides "vmMigrationOptions" property for the provided list of VM references.
 */
public class VmMigrationOptionsPropertyProvider implements PropertyProviderAdapter {

   /**
    * The same name is advertised in the type info, matched against requested property names and
    * set on every property value.
    */
   public static final String PROPERTY_VM_MIGRATION_OPTIONS = "vmMigrationOptions";
   private final VmMigrationService _vmMigrationService;

   private static final Log _logger = LogFactory
         .getLog(VmMigrationOptionsPropertyProvider.class);

   public VmMigrationOptionsPropertyProvider(DataServiceExtensionRegistry registry,
         VmMigrationService vmMigrationService) {

      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _vmMigrationService = vmMigrationService;
   }

   /**
    * Declares only the VirtualMachine type with this single property.
    */
   private TypeInfo[] getProvidedTypeInfos() {

      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = new String[] {PROPERTY_VM_MIGRATION_OPTIONS};
      return new TypeInfo[] {ti};
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // A null request is rejected here before any of its fields are read.
      ValidationUtil.paramsNotNull(new Object[] {propertyRequest});

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      // Returns null, not an empty ResultSet, when either array is missing.
      if (objects == null || properties == null) {
         _logger.error("objects or properties argument passed null.");
         return null;
      }

      // Convert objects to ManagedObjectRef array
      ManagedObjectReference[] references = Arrays.copyOf(objects, objects.length,
            ManagedObjectReference[].class);

      // If the property is not requested, this ResultSet is returned with an empty items array and
      // no error.
      ResultSet resultSet = new ResultSet();
      ArrayList<ResultItem> resultItemList = new ArrayList<ResultItem>();

      // check is vmMigrationOptions requested
      if (vmMigrationOptionsPropertyPresent(properties)) {
         try {
            VmMigrationOptions[] vmMigrationOptions = _vmMigrationService
                  .getVmMigrationOptions(references);
            // Items follow the service's returned array, one per options object, not the order or
            // count of the requested objects.
            for (VmMigrationOptions vmOption : vmMigrationOptions) {
               resultItemList.add(newResultItem(vmOption));
            }
         } catch (Exception ex) {
            _logger.error("Error fetching vm migration options", ex);
            // The exception is turned into a method fault. If the service call itself threw, no
            // items were added.
            resultSet.error = MixedUtil.getMethodFault(ex);
         }
      }

      // Passing a zero-length array makes toArray return a ResultItem array sized to the list.
      resultSet.items = resultItemList.toArray(new ResultItem[0]);
      return resultSet;
   }

   private ResultItem newResultItem(VmMigrationOptions vmOption) {

      ResultItem resultItem = new ResultItem();
      // The resource object comes from the options returned by the service, not from the request,
      // and it is repeated on the property value.
      resultItem.resourceObject = vmOption.vm;

      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = PROPERTY_VM_MIGRATION_OPTIONS;
      propertyValue.resourceObject = vmOption.vm;
      propertyValue.value = vmOption;

      resultItem.properties = new PropertyValue[] {propertyValue};
      return resultItem;
   }

   /**
    * Scans every spec's property names and returns true at the first exact match.
    */
   private boolean vmMigrationOptionsPropertyPresent(PropertySpec[] propertySpecArray) {
      for (PropertySpec propertySpec : propertySpecArray) {
         for (String property : propertySpec.propertyNames) {
            if (PROPERTY_VM_MIGRATION_OPTIONS.equals(property)) {
               return true;
            }
         }
      }
      return false;
   }
}
