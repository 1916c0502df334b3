/*
 * Carries out add, apply and remove requests for custom attributes by looking up the
 * CustomFieldsManager for a managed object reference through MixedUtil and calling it. Each public
 * method builds an OperationResult and catches every exception. It logs the exception and stores
 * the converted method fault in result.error instead of rethrowing it, so callers must inspect
 * that field. Add defines a field and may set its value, apply either sets a value by name or
 * renames a field by key, and remove deletes a definition by key.
 */
package com.vmware.vsphere.client.attribute.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.InvalidPrivilege;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.attribute.AttributeSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider used to perform add,remove,edit.
 */
public class AttributeMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(AttributeMutationProvider.class);

   /**
    * Bundle that getLocalizedString reads error texts from.
    */
   private static final String RESOURCE_BUNDLE_NAME = "AttributeService";

   /**
    * Add custom attribute for existing object
    * @throws InvalidPrivilege 
    * @throws DuplicateName 
    */
   public OperationResult add(AttributeSpec addAttributeSpec) throws DuplicateName, InvalidPrivilege {

      OperationResult result = new OperationResult();
      result.entity = addAttributeSpec.ownerRef;
      try {
          CustomFieldsManager manager = MixedUtil.getCustomFieldManager(addAttributeSpec.ownerRef);
          if (manager == null) {
             // Thrown inside the try block, so it is caught below and reported through
             // result.error rather than propagating to the caller.
             throw new IllegalArgumentException(getLocalizedString("error.invalidFieldsManager"));
          }
          // A null type name string yields a null TypeName.
          TypeName typeName = getTypeName(addAttributeSpec.typeName);
          // MoRef parameter is not needed when creating fieldDefinition
          CustomFieldsManager.FieldDef fieldDef = manager.addFieldDefinition(addAttributeSpec.name, typeName, null, null);

          // Add value to the field if the value is not particularly
          // empty - otherwise, just create the field
          if (!StringUtil.isNullOrEmpty(addAttributeSpec.value)) {
             // The value is stored under the key that the server assigned to the new definition,
             // not under a key taken from the spec.
             manager.setField(addAttributeSpec.ownerRef, fieldDef.key, addAttributeSpec.value);
          }

          // The new definition is returned only on success; after a failure result.result stays
          // unset and result.error holds the fault.
          result.result = fieldDef;

      } catch (Exception e){
         _logger.error("Error when adding a custom attribute: " + e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }
      
   /**
    * Apply the custom attribute - set a value when no key is given,
    * otherwise rename the existing field
    */
   public OperationResult apply(ManagedObjectReference objectRef, AttributeSpec editAttributeSpec) throws DuplicateName, InvalidPrivilege {
      OperationResult result = new OperationResult();
      result.entity = objectRef;
      try {
         CustomFieldsManager manager = MixedUtil.getCustomFieldManager(objectRef);
         if (manager == null) {
            throw new IllegalArgumentException(getLocalizedString("error.invalidFieldsManager"));
         }
         // For example, key 0 with name "Owner" and value "ops" sets that value on the object,
         // while key 12 renames field 12 to the spec's name and ignores the value.
         if (editAttributeSpec.key == 0) {
            // An attribute without key is actually a
            // new global value to add
            result = setCustomValue(objectRef, editAttributeSpec.name, editAttributeSpec.value);
         } else {
            manager.renameFieldDefinition(editAttributeSpec.key, editAttributeSpec.name);
         }
      } catch (Exception e){
         _logger.error("Error when editing a custom attribute: " + e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }
   
   /**
    * Remove custom attribute
    */
   public OperationResult remove(ManagedObjectReference objectRef, AttributeSpec removeAttributeSpec) {
      // No entity is recorded on this result, only a possible error.
      OperationResult result = new OperationResult();
      try {
         CustomFieldsManager manager = MixedUtil.getCustomFieldManager(objectRef);
         if (manager == null) {
            throw new IllegalArgumentException(getLocalizedString("error.invalidFieldsManager"));
         }
         // Only the spec's key is read here; its name, value and ownerRef play no part.
         manager.removeFieldDefinition(removeAttributeSpec.key);
      } catch (Exception e){
         _logger.error("Error when removing a custom attribute: " + e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   private String getLocalizedString(String strKey) {
      // The bundle is resolved with this class's class loader.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, strKey, this.getClass().getClassLoader());
   }

   private OperationResult setCustomValue(ManagedObjectReference objectRef, String id, String value) throws Exception {
      OperationResult result = new OperationResult();
      result.entity = objectRef;
      // Null, empty or whitespace-only values skip the server call, so the result comes back with
      // no error and nothing set.
      if (value != null && !value.trim().isEmpty()) {
         // The cast requires the referenced object to be a ManagedEntity; otherwise the
         // ClassCastException reaches the catch in apply.
         ManagedEntity entity = (ManagedEntity) ManagedObjectUtil.getManagedObject(objectRef);
         entity.setCustomValue(id, value);
      }
      return result;
   }

   private TypeName getTypeName(String typeNameStr) {
      // A null string maps to a null TypeName.
      TypeNameImpl ret = null;
      if (typeNameStr != null) {
         ret = new TypeNameImpl(typeNameStr);
      }
      return ret;
   }

}
