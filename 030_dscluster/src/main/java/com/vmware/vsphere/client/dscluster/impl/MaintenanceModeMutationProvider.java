/*
 * Runs the datastore maintenance operation named by the spec's maintenanceOpType and reports it as
 * an OperationResult tied to the datastore reference. Entering maintenance mode returns the
 * placement result's task, plus a MaintenanceModeData that holds any SDRS faults and
 * recommendations converted for display. Exiting starts the exit task, and applying
 * recommendations sends the spec's keys to the storage resource manager. Both injected services
 * serve only that fault and recommendation conversion.
 */
package com.vmware.vsphere.client.dscluster.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dscluster.MaintenanceModeData;
import com.vmware.vsphere.client.dscluster.SdrsRecommendationsService;
import com.vmware.vsphere.client.dscluster.maintenancemode.DatastoreMaintenanceSpec;
import com.vmware.vsphere.client.dscluster.model.SdrsFaultListItem;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationListItemData;
import com.vmware.vsphere.client.dscluster.util.MaintenanceModeMutationUtil;
import com.vmware.vsphere.client.dscluster.util.Util;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MutationProvider for datastore maintenance mode operations
 */
public class MaintenanceModeMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(MaintenanceModeMutationProvider.class);

   private final SdrsRecommendationsService _sdrsRecommendationsService;
   private final QueryBindingService _queryBindingService;

   public MaintenanceModeMutationProvider(QueryBindingService queryBindingService,
         SdrsRecommendationsService sdrsRecommendationsService) {
      _queryBindingService = queryBindingService;
      _sdrsRecommendationsService = sdrsRecommendationsService;
   }

   public OperationResult apply(ManagedObjectReference datastoreRef, DatastoreMaintenanceSpec spec) {

      // A null spec throws straight away, while every later failure comes back inside the result
      // instead.
      if (spec == null) {
         throw new IllegalArgumentException(Util
               .getLocalizedString("error.maintenanceSpecInvalid"));
      }

      // The entity is set first, so even a failed operation names its datastore.
      OperationResult result = new OperationResult();
      result.entity = datastoreRef;

      // Any exception below is caught and stored in result.error, so fields set before the failure
      // stay as they were and later ones stay unset.
      try {
         // get the datastore managed object
         Datastore datastoreObj = (Datastore) ManagedObjectUtil.getManagedObject(datastoreRef);

         // A null maintenanceOpType makes this switch throw, which the catch turns into
         // result.error.
         switch (spec.maintenanceOpType) {
            case enter:
               // get the StoragePlacementResult
               StoragePlacementResult storagePlacementResult = datastoreObj
                     .enterMaintenanceMode();
               // create MaintenanceModeData based on the StoragePlacementResult
               MaintenanceModeData maintenanceModeData = new MaintenanceModeData();

               // get the faults data
               DrsFaults drsFaults = storagePlacementResult.getDrsFault();
               // Faults are converted only when present, wrapped in a one-element array for the
               // utility's array parameter.
               if (drsFaults != null) {
                  // get the fault list items
                  SdrsFaultListItem[] faultItems = MaintenanceModeMutationUtil
                        .getFaultListData(new DrsFaults[] {
                              drsFaults
                        }, _queryBindingService);
                  maintenanceModeData.faults = Arrays.asList(faultItems);
               }

               // get the recommendations data
               Recommendation[] recommendations = storagePlacementResult.getRecommendations();
               // Null and empty recommendation arrays are both skipped.
               if (!ArrayUtils.isEmpty(recommendations)) {
                  // get the recommendation list items
                  SdrsRecommendationListItemData[] recommendationItems = _sdrsRecommendationsService
                        .getRecommendationListData(recommendations);
                  maintenanceModeData.recommendations = Arrays.asList(recommendationItems);
               }

               // fill the result and task properties
               result.result = maintenanceModeData;
               result.task = storagePlacementResult.task;
               break;
            case exit:
               // run exit maintenance mode task
               result.task = datastoreObj.exitMaintenanceMode();
               break;
            case applyRecommendations:
               // This throw occurs inside the try, so a request with no keys ends as result.error
               // rather than propagating.
               if (spec.keys == null || spec.keys.length == 0) {
                  throw new IllegalArgumentException(Util
                        .getLocalizedString("error.noRecKeysToApply"));
               }
               // get the storage manager managed object
               StorageResourceManager storageManager = Util
                     .getStorageManager(datastoreRef);

               // run apply recommendations task
               result.task = storageManager.applyRecommendation(spec.keys);
               break;
            default:
               // An unknown operation is only logged, leaving a result that holds just the entity.
               _logger.error("Unknown datastore maintenance operation: "
                     + spec.maintenanceOpType.toString());
               break;
         }

      } catch (Exception ex) {
         // error handling
         _logger.error("Couldn't perform a maintenance operation on a datastore", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

}
