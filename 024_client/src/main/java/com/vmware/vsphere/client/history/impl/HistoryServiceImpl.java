/*
 * Records and reads a per-user list of recently visited objects. addHistoryItems turns each pushed
 * reference into a uid, pushes it onto a RecentItemsPersistenceStore and commits; the commit caps
 * the list and saves it. getHistoryItems reads the stored uids back, rebuilds references from them
 * and runs one data-service query for each object's name and primary icon id. Entries keep the
 * stored order and are dropped when no name comes back. Each call builds a fresh store from the
 * injected PersistenceService, so the stored data is the only state kept between calls, and both
 * services must be set before either method runs.
 */
package com.vmware.vsphere.client.history.impl;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.history.HistoryItemPushSpec;
import com.vmware.vsphere.client.history.HistoryResultItem;
import com.vmware.vsphere.client.history.HistoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryServiceImpl implements HistoryService {
   /**
    * The property asked for in the query; its value is copied into HistoryResultItem.icon.
    */
   private static final String ICON_PROPERTY = "primaryIconId";
   private static final String NAME_PROPERTY = "name";

   private static final Log _logger = LogFactory
         .getLog(HistoryServiceImpl.class);

   private PersistenceService _persistenceService;
   private DataService _dataService;

   public PersistenceService getPersistenceService() {
      return _persistenceService;
   }

   public void setPersistenceService(PersistenceService persistenceService) {
      this._persistenceService = persistenceService;
   }

   public DataService getDataService() {
      return _dataService;
   }

   public void setDataService(DataService dataService) {
      this._dataService = dataService;
   }

   @Override
   public OperationResult addHistoryItems(HistoryItemPushSpec parameters) {
      OperationResult operationResult = new OperationResult();

      // A null or empty array returns an empty result without touching the store.
      if (parameters.historyItems == null || parameters.historyItems.length == 0) {
         _logger.warn("No history items were provided in input.");
         return operationResult;
      }

      try {
         RecentItemsPersistenceStore historyStore = RecentItemsPersistenceStore.getInstance(_persistenceService);
         // The array is walked backwards because push inserts at the front. For [A,B,C] the pushes
         // go C, B, A and leave A,B,C at the head, so the first element ends up most recent. A uid
         // already in the list is moved up, not duplicated.
         for (int i = (parameters.historyItems.length - 1); i >= 0 ; i--) {
            if (parameters.historyItems[i] == null) {
               continue;
            }

            // References that give no uid are skipped.
            String uid = QueryUtil.getReferenceUid(parameters.historyItems[i]);
            if (uid != null) {
               historyStore.push(uid);
            }
         }
         // Nothing is persisted before this commit. Any exception loses the whole batch; it is
         // logged and returned as a method fault in the result's error field.
         historyStore.commitChanges();
      } catch (Exception e) {
         _logger.error(e.getMessage());
         operationResult.error = MixedUtil.getMethodFault(e);
      }

      return operationResult;
   }

   @Override
   public OperationResult getHistoryItems() {
      OperationResult operationResult = new OperationResult();

      // An empty store gives an empty array, never a null result.
      String[] uids = RecentItemsPersistenceStore.getInstance(_persistenceService).getList();

      // no items to get
      if (uids.length == 0) {
         operationResult.result = new HistoryResultItem[0];
         return operationResult;
      }

      // list of results sorted by usage
      List<HistoryResultItem> itemsList = new ArrayList<>(uids.length);
      // objRefsList and itemsList stay parallel and in stored order. The map lets query results be
      // matched to items by uid rather than by position.
      List<Object> objRefsList = new ArrayList<>(uids.length);
      Map<String, HistoryResultItem> historyItemsMap = new HashMap<String, HistoryResultItem>();

      for (int i = 0; i < uids.length; i++) {
         // Uids that no longer yield a reference are dropped here.
         Object objRef = QueryUtil.getReference(uids[i]);

         if (objRef != null) {
            HistoryResultItem resultItem = new HistoryResultItem();
            resultItem.objectRef = objRef;
            objRefsList.add(objRef);
            itemsList.add(resultItem);
            historyItemsMap.put(uids[i], resultItem);
         }
      }

      // no items to get
      if (objRefsList.size() == 0) {
         operationResult.result = new HistoryResultItem[0];
         return operationResult;
      }


      // A single query covers all the objects and requests only the name and the primary icon id.
      QuerySpec querySpec =
            QueryUtil.buildQuerySpec(
                  createConstraintForObjects(objRefsList.toArray()), new String[] {
                        NAME_PROPERTY, ICON_PROPERTY });
      ResultSet resultSet = null;
      try {
         resultSet = QueryUtil.getData(_dataService, querySpec);
      } catch (Exception e) {
         _logger.error(e.getMessage());
         // On a query failure the list is emptied, so the caller gets an empty array, not an
         // error.
         itemsList = new ArrayList<>();
      }

      if (resultSet != null) {
         for (ResultItem item : resultSet.items) {

            // Results for resources that are not in the map are ignored.
            HistoryResultItem historyItem = historyItemsMap.get(QueryUtil.getReferenceUid(item.resourceObject));

            if (historyItem == null) {
               continue;
            }

            for (PropertyValue propValue : item.properties) {
               if (NAME_PROPERTY.equals(propValue.propertyName)) {
                  // The property values are cast to String.
                  historyItem.name = (String) propValue.value;
               } else if (ICON_PROPERTY.equals(propValue.propertyName)) {
                  historyItem.icon = (String) propValue.value;
               }
            }
         }
      }

      // clean the items list from those that did not return any data
      for (int i = 0; i < itemsList.size();) {
         // The index advances only when nothing is removed, because a removal shifts the next item
         // into position i. Any item without a name is dropped, even one that received an icon.
         if (StringUtil.isNullOrEmpty(itemsList.get(i).name)) {
            itemsList.remove(i);
         } else {
            i++;
         }
      }

      operationResult.result = itemsList.toArray(new HistoryResultItem[itemsList.size()]);

      return operationResult;
   }

   /**
    * ORs one identity constraint per object, so two references give a constraint matching either
    * object.
    */
   private static Constraint createConstraintForObjects(Object[] objects) {
      List<Constraint> constraints = new ArrayList<Constraint>();

      for (Object obj : objects) {
         Constraint constraint = QueryUtil
               .createObjectIdentityConstraint(obj);
         constraints.add(constraint);
      }

      return QueryUtil.createCompositeConstraint(constraints
            .toArray(new Constraint[0]), Conjoiner.OR);
   }
}
