package com.vmware.vsphere.client.storage.maintenance.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.maintenance.DatastoreMaintenanceSpec;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collection of helper methods for maintenance related tasks
 */
public class DatastoreMaintenanceOpUtil {

   private static final Log _logger = LogFactory.getLog(DatastoreMaintenanceOpUtil.class);

   /**
    * Tries to perform a maintenance mode operation (from
    * {@link DatastoreMaintenanceSpec.MaintenanceOpType}) for the datastore
    * object represented by the datastore MoRef. It returns an
    * OperationResult which denotes whether the operation caused an error and
    * returns a MoRef of the Task (stored in the result.task field) that
    * was started to handle the maintenance mode
    *
    * @param datastoreRef MoRef of the datastore
    * @param spec describes which operation to apply
    * @return description of the changes performed by the operation
    */
   public static OperationResult applyMaintenanceOperation(ManagedObjectReference datastoreRef, DatastoreMaintenanceSpec spec) {
      // The entity is set before the try block, so even an error result names the datastore.
      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      try {
         Datastore datastoreObj = (Datastore) ManagedObjectUtil.getManagedObject(datastoreRef);

         switch (spec.maintenanceOpType) {
         case enter:
            StoragePlacementResult storagePlacementResult = datastoreObj.enterMaintenanceMode();
            result.result = storagePlacementResult;
            // Entering maintenance keeps the whole placement result as well as its task.
            result.task = storagePlacementResult.task;
            break;
         case exit:
            result.task = datastoreObj.exitMaintenanceMode();
            break;
         case applyRecommendations:
            // Missing keys are rejected before the storage manager is looked up. The exception is
            // caught below and returned in result.error.
            if (spec.keys == null || spec.keys.length == 0) {
               throw new IllegalArgumentException(
                     I18nUtil.getLocalizedString("error.noRecKeysToApply"));
            }
            StorageResourceManager storageManager = StorageUtil.getStorageManager(datastoreRef);
            result.task = storageManager.applyRecommendation(spec.keys);
            break;
         default:
            // An unhandled type is only logged. The result then carries neither a task nor an
            // error.
            _logger.error("Unknown datastore maintenance operation: " + spec.maintenanceOpType.toString());
         }
      } catch (Exception ex) {
         // No exception leaves this method. Every failure is turned into a method fault on the
         // result.
         _logger.error("Couldn't perform a maintenance operation for a datastore", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
}
