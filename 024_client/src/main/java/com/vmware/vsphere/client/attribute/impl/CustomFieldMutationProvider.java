/*
 * Performs one or several custom field operations for an owner object. It dispatches each
 * CustomFieldSpec on its operationId either to a CustomFieldsManager call or to a value set on the
 * spec's own owner entity. apply lets any exception propagate to its caller. applyMultiSpec runs
 * the specs in order and stops at the first exception, which it stores in the result.
 */
package com.vmware.vsphere.client.attribute.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.attribute.CustomFieldSpec;

/**
 * Provider used to perform add,remove,edit.
 */
public class CustomFieldMutationProvider implements MutationProvider {

   private static final String RESOURCE_BUNDLE_NAME = "AttributeService";
   /**
    * Applies a customField Operation
    * - add field
    * - remove field
    * - rename field
    * - set field value
    */
   public OperationResult apply(ManagedObjectReference ownerRef,
                                CustomFieldSpec customFieldSpec) throws Exception {

      OperationResult result = new OperationResult();
      result.entity = ownerRef;

      // The manager comes from ownerRef, but EDIT writes to customFieldSpec.owner, so the two
      // references can differ.
      CustomFieldsManager manager = MixedUtil.getCustomFieldManager(ownerRef);
      if (manager == null) {
         throw new IllegalArgumentException(getLocalizedString("error.invalidFieldsManager"));
      }

      // A null operationId makes this enum switch throw NullPointerException.
      switch (customFieldSpec.operationId) {
         case ADD:
            // ADD is the only case that fills result.result, which holds the new definition.
            result.result = addCustomFieldDefinition(manager, customFieldSpec);
            break;
         case REMOVE:
            removeCustomFieldDefinition(manager, customFieldSpec);
            break;
         case RENAME:
            renameCustomFieldDefinition(manager, customFieldSpec);
            break;
         case EDIT:
            // EDIT identifies the field by the spec's name, not its key.
            setCustomFieldValue(customFieldSpec);
            break;
      }

      return result;
   }

   public OperationResult applyMultiSpec(ManagedObjectReference ownerRef, CustomFieldSpec[] customFieldSpec) throws Exception {
     OperationResult result = new OperationResult();
     result.entity = ownerRef;

     // Changes made by earlier specs are not undone. For example, with three specs where the
     // second throws, the first is applied, the third never runs, and the first spec's result
     // comes back with the error set.
     try {
      for(CustomFieldSpec spec : customFieldSpec){
        result = apply(ownerRef, spec);
      }
     } catch (Exception e) {
      result.error = e;
     }

     return result;
   }


   private CustomFieldsManager.FieldDef addCustomFieldDefinition(CustomFieldsManager manager, CustomFieldSpec customFieldSpec) throws Exception {
      TypeName typeName = typeNameFromString(customFieldSpec.typeName);  

      // The definition is created with only a name and type; the two null arguments are left
      // unset.
      CustomFieldsManager.FieldDef field = manager.addFieldDefinition(customFieldSpec.name, typeName, null, null);

      // If value is not specified - it's like adding a new globalAttribute
      // otherwise, if value is provided - set the custom field value
      if (!StringUtil.isNullOrEmpty(customFieldSpec.value)) {
         // The value is set on the spec's owner by field name, not by the key of the definition
         // just created.
         setCustomFieldValue(customFieldSpec);
      }

      return field;
   }

   private void removeCustomFieldDefinition(CustomFieldsManager manager, CustomFieldSpec customFieldSpec) {
      manager.removeFieldDefinition(customFieldSpec.key);
   }

   private void renameCustomFieldDefinition(CustomFieldsManager manager, CustomFieldSpec customFieldSpec) throws DuplicateName {
      manager.renameFieldDefinition(customFieldSpec.key, customFieldSpec.name);
   }

   private void setCustomFieldValue(CustomFieldSpec customFieldSpec) throws Exception {
      ManagedEntity entity = (ManagedEntity) ManagedObjectUtil.getManagedObject(customFieldSpec.owner);
      // The spec's name serves as the field identifier, and the value is passed through as given.
      entity.setCustomValue(customFieldSpec.name, customFieldSpec.value);
   }

   private TypeName typeNameFromString(String typeNameStr) {
      // A null string maps to a null TypeName, the same as in AttributeMutationProvider.
      return typeNameStr == null ? null : new TypeNameImpl(typeNameStr);
   }

   private String getLocalizedString(String strKey) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, strKey, this.getClass().getClassLoader());
   }
}
