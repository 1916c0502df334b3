/*
 * Runs one maintenance operation on a datastore and reports the outcome as an OperationResult
 * instead of throwing. The reference is resolved to a Datastore, and the spec's operation type
 * then picks one of three actions: enter maintenance mode, exit it, or apply storage
 * recommendations through the storage resource manager for that datastore. Any exception raised
 * along the way is logged and stored as a method fault in result.error, so callers inspect the
 * result rather than catch.
 */
package com.vmware.vsphere.client.storage.maintenance.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.storage.maintenance.DatastoreMaintenanceSpec;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreMaintenanceOpUtil {

   private static final Log _logger = LogFactory.getLog(DatastoreMaintenanceOpUtil.class);

   public static OperationResult applyMaintenanceOperation(ManagedObjectReference datastoreRef,
         DatastoreMaintenanceSpec spec) {
      OperationResult result = new OperationResult();
      // Set before the try so that a failed result still names the datastore it was for.
      result.entity = datastoreRef;

      try {
         Datastore datastoreObj = (Datastore) ManagedObjectUtil.getManagedObject(datastoreRef);
         // A null maintenanceOpType makes this switch throw NullPointerException, which the catch
         // below turns into result.error.
         switch(spec.maintenanceOpType) {
         case enter:
            // Entering maintenance mode returns a placement result rather than a bare task, so
            // both the result and its task are exposed.
            StoragePlacementResult storagePlacementResult = datastoreObj.enterMaintenanceMode();
            result.result = storagePlacementResult;
            result.task = storagePlacementResult.task;
            break;
         case exit:
            result.task = datastoreObj.exitMaintenanceMode();
            break;
         case applyRecommendations:
            // The exception thrown here is caught below, so the caller receives it as a fault in
            // result.error and not as a thrown exception.
            if (spec.keys == null || spec.keys.length == 0) {
               throw new IllegalArgumentException(
                     StorageUtil.getLocalizedString("error.noRecKeysToApply"));
            }
            StorageResourceManager sManager = StorageUtil.getStorageManager(datastoreRef);
            result.task = sManager.applyRecommendation(spec.keys);
            break;
         default:
            _logger
               .error("Unknown datastore maintenance operation: " + spec.maintenanceOpType.toString());
            break;
         }
      } catch (Exception ex) {
         _logger.error("Couldn't perform a maintenance operation for a datastore", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
}
