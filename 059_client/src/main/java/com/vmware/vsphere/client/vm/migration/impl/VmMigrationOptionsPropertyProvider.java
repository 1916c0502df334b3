/*
 * Serves a per-VM migration-options property to the data service for VirtualMachine objects. The
 * constructor registers the adapter for that one type and property. getProperties checks whether
 * any request spec names the property; if so, it passes every requested object, as a managed
 * object reference, to the migration service. Each returned options object becomes one result item
 * keyed by its VM. Service failures are logged and reported through the result set's error field,
 * alongside whatever items were already built.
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
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;
import com.vmware.vsphere.client.vm.migration.VmMigrationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for virtual machine
 * Provides the propertyName = vmMigrationOptions
 */
public class VmMigrationOptionsPropertyProvider implements PropertyProviderAdapter {

   public static final String PROPERTY_VM_MIGRATION_OPTIONS = "vmMigrationOptions";

   private static final Log _logger = LogFactory.getLog(VmMigrationOptionsPropertyProvider.class);
   private final VmMigrationService _vmMigrationService;

   public VmMigrationOptionsPropertyProvider(DataServiceExtensionRegistry registry, VmMigrationService vmMigrationService) {
      // Registers this adapter with the registry for the type info built from the property
      // constant.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _vmMigrationService = vmMigrationService;
   }

   /**
    * Returns the VirtualMachine type together with the property provided for it.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = new String[] {PROPERTY_VM_MIGRATION_OPTIONS};
      return new TypeInfo[] {ti};
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // Validate.notNull throws a NullPointerException on a null request, so the null check below
      // covers only the request's fields.
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      if (objects == null || properties == null) {
         _logger.error("objects or properties argument passed null.");
         // Missing objects or property specs yield null rather than an empty result set.
         return null;
      }
      // Copying into a ManagedObjectReference array throws ArrayStoreException if any requested
      // object is of another type.
      ManagedObjectReference[] references = Arrays.copyOf(objects, objects.length, ManagedObjectReference[].class);

      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItemList = new ArrayList<ResultItem>();
      // When the property is not requested, the service is not called and an empty item array is
      // returned.
      if (vmMigrationOptionsPropertyPresent(properties)) {
         try {
            VmMigrationOptions[] vmMigrationOptions = _vmMigrationService.getVmMigrationOptions(references);

            for (VmMigrationOptions vmOption : vmMigrationOptions) {
               resultItemList.add(newResultItem(vmOption));
            }
         } catch (Exception ex) {
            _logger.error("Error fetching vm migration options", ex);
            resultSet.error = MixedUtil.getMethodFault(ex);
         }
      }

      // Even after an error, items holds an array, possibly empty, never null.
      resultSet.items = resultItemList.toArray(new ResultItem[0]);
      return resultSet;
   }

   private ResultItem newResultItem(VmMigrationOptions vmOption) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = vmOption.vm;

      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = PROPERTY_VM_MIGRATION_OPTIONS;
      // The VM is set on both the item and its property value so the data service can match the
      // value to its object.
      propertyValue.resourceObject = vmOption.vm;
      propertyValue.value = vmOption;

      resultItem.properties = new PropertyValue[] {propertyValue};

      return resultItem;
   }

   private boolean vmMigrationOptionsPropertyPresent(PropertySpec[] propertySpecArray) {
      // Returns true at the first match; for example, specs holding ["name"] and
      // ["vmMigrationOptions"] give true on the second spec.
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
