package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide datastores urls and mirrors information
 */
public class StretchedStorageResolver {

   private final static Log LOGGER = LogFactory.getLog(StretchedStorageResolver.class);

   private static final String LAYOUT_DATASTORES_RELATION = "layoutDatastores";
   private static final String DATASTORE_URL_PROPERTY = "summary.url";
   private static final String SYSTEM_DS_PROPERTY = "isSystemDatastore";

   private static final PropertyValue[] dummy = new PropertyValue[0];
   /**
    * Shared zero-length start value for extractMirrors. ArrayUtils.add always returns a new array,
    * so this one is never changed.
    */
   private static final ManagedObjectReference[] EMPTY_MORS = new ManagedObjectReference[0];

   private final DataService _dataService;


   public StretchedStorageResolver(
         DataService dataService) {
      // A null data service is rejected here, so the query methods never run against one.
      if (dataService == null) {
         throw new IllegalArgumentException(
               "Unable to instantiate " + StretchedStorageResolver.class.getName());
      }
      _dataService = dataService;
   }


   /**
    * Get all datastores mirrors of the given VM and group them by their mirrors
    *
    * @param vmRef the given VM
    * @return the Datastores MORs grouped by their mirrors
    * @throws Exception if something went wrong during fetching the data
    */
   public DatastoreMirrorsInfo[] getDatastoresInfoByVm(ManagedObjectReference vmRef) throws Exception {
      List<DatastoreMirrorsInfo> datastoresInfo = new ArrayList<>();
      PropertyValue[] values = getVmDatastoreUrls(vmRef);

      if (values == null) {
         LOGGER.warn("Received no datastore urls for '" + vmRef.getValue() + "'.");
         return new DatastoreMirrorsInfo[0];
      }

      // Only entries with a String url and a MOR resource become DatastoreMirrorsInfo. Anything
      // else is logged and dropped.
      for (PropertyValue pv : values) {
         if (pv.value instanceof String && pv.resourceObject instanceof ManagedObjectReference) {
            DatastoreMirrorsInfo datastoreInfo = new DatastoreMirrorsInfo();
            datastoreInfo.ref = (ManagedObjectReference) pv.resourceObject;
            datastoreInfo.url = (String) pv.value;
            datastoresInfo.add(datastoreInfo);
         } else {
            LOGGER.warn("Bad data results - " + pv.value + ", " + pv.resourceObject);
         }
      }

      // Mirrors are filled in place on the list's objects before the list is turned into an array.
      updateDatastoreMirrors(datastoresInfo);

      return datastoresInfo.toArray(new DatastoreMirrorsInfo[datastoresInfo.size()]);
   }


   /**
    * Find the corresponded mirrors for each given datastore info
    *
    * @param datastoresInfo the datastores MORs info grouped by their mirrors
    * @throws Exception if something went wrong during fetching the data
    */
   void updateDatastoreMirrors(List<DatastoreMirrorsInfo> datastoresInfo) throws Exception {
      // A single global datastore query is reused for every VM datastore, instead of running one
      // query per datastore.
      ResultItem[] datastores = getAllDatastores();

      for (DatastoreMirrorsInfo datastore : datastoresInfo) {
         ManagedObjectReference[] mirrors = extractMirrors(datastore, datastores);
         // When no mirror is found, datastore.mirrors is left as it was.
         if (!ArrayUtils.isEmpty(mirrors)) {
            datastore.mirrors = mirrors;
         }
      }
   }


   /**
    * Fetches all datastores in the environment
    *
    * @return the result items containing all globally defined datastores with
    * dsUrls populated in the property of the result item
    * @throws Exception if something went wrong during fetching the data
    */
   ResultItem[] getAllDatastores() throws Exception {
      // Only the target type is set, so every Datastore in the environment matches.
      Constraint constraint = new Constraint();
      constraint.targetType = Datastore.class.getSimpleName();

      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] { DATASTORE_URL_PROPERTY });
      query.name = "retrieveAllDatastoresGlobally";

      ResultItem[] datastores = QueryUtil.getData(_dataService, query).items;

      return datastores;
   }


   /**
    * Fetches the vm datastores' urls
    *
    * @param vmRef the given vm
    * @return the {@see PropertyValue} of the datastores where each value
    * contains the url of the datastore and the reference property
    * contains the datastore MOR
    * @throws Exception if something went wrong during fetching the data
    */
   PropertyValue[] getVmDatastoreUrls(ManagedObjectReference vmRef) throws Exception {
      String[] props = { DATASTORE_URL_PROPERTY };

      // System datastores are excluded. Only non-system datastores linked to the VM through
      // layoutDatastores pass the AND below.
      PropertyConstraint pc = QueryUtil
            .createPropertyConstraint(Datastore.class.getSimpleName(), SYSTEM_DS_PROPERTY,
                  Comparator.EQUALS, false);
      Constraint c = QueryUtil
            .createConstraintForRelationship(vmRef, LAYOUT_DATASTORES_RELATION,
                  Datastore.class.getSimpleName());

      CompositeConstraint cc = QueryUtil
            .createCompositeConstraint(new Constraint[] { c, pc }, Conjoiner.AND);
      QuerySpec spec = QueryUtil.buildQuerySpec(cc, props);

      ResultSet resultSet = QueryUtil.getData(_dataService, spec);

      ArrayList<PropertyValue> result = new ArrayList<>();
      if (resultSet != null) {
         ResultItem[] items = resultSet.items;
         // A result set whose first item is null is treated as having no data.
         if (items != null && items.length > 0 && items[0] != null) {
            for (ResultItem item : items) {
               for (PropertyValue v : item.properties) {
                  // Each value is tagged with its item's MOR, so the url can still be tied to its
                  // datastore after flattening. This changes the values held in the result set.
                  v.resourceObject = item.resourceObject;
                  result.add(v);
               }
            }
         }
      }

      return result.toArray(new PropertyValue[result.size()]);
   }


   /**
    * Match all candidate mirrors that have the same datastore url and are not
    * equals to the reference one.
    *
    * @param datastore       the given datastore
    * @param candidateMirrors the candidate mirrors to be processed
    * @return matching candidate mirrors to be added to the given datastore
    */
   static ManagedObjectReference[] extractMirrors(DatastoreMirrorsInfo datastore,
         ResultItem[] candidateMirrors) {
      // The result is never null. Every early exit returns the shared empty array.
      ManagedObjectReference[] mirrors = EMPTY_MORS;
      if (datastore == null || datastore.ref == null) {
         LOGGER.warn("DatastoreRef is null! Return an empty array.");
         return mirrors;
      }

      if (ArrayUtils.isEmpty(candidateMirrors)) {
         LOGGER.warn("No candidate mirrors provided! Return an empty array.");
         return mirrors;
      }

      for (ResultItem datastoreData : candidateMirrors) {
         if (ArrayUtils.isEmpty(datastoreData.properties)) {
            LOGGER.warn("Empty datastore props array - " + Arrays.toString(datastoreData.properties));
            continue;
         } else {
            // Only the first property is read. getAllDatastores requests summary.url alone.
            PropertyValue pv = datastoreData.properties[0];
            if (!(pv.resourceObject instanceof ManagedObjectReference && pv.value instanceof String)) {
               LOGGER.warn("Bad datastore data - " + pv.value + ", " + pv.resourceObject);
               continue;
            }

            ManagedObjectReference mirrorRef = (ManagedObjectReference) pv.resourceObject;
            String mirrorUrl = (String) pv.value;

            // Check if candidate url is same and the mirror check is not
            // the reference one
            if (datastore.url.equals(mirrorUrl) &&
                  !ManagedObjectUtil.areEqual(datastore.ref, mirrorRef)) {
               mirrors = (ManagedObjectReference[]) ArrayUtils.add(mirrors, mirrorRef);
            }
         }
      }
      return mirrors;
   }
}
