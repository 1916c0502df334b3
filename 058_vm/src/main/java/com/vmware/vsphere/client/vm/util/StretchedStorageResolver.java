package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.api.DatastoreMirrorsInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to resolve the mirror datastores for stretched storage.
 */
public class StretchedStorageResolver {

   private static final Log LOGGER = LogFactory.getLog(StretchedStorageResolver.class);
   private static final String DATASTORES_RELATION = "datastore";
   private static final String DATASTORE_URL_PROPERTY = "summary.url";
   private static final String DATASTORE_TYPE_PROPERTY = "summary.type";
   /**
    * Type name compared against 'summary.type' values so that PMEM datastores can be dropped.
    */
   private static final String PMEM = FileSystemVolume.FileSystemType.PMEM.name();

   /**
    * Zero-length array used only as the type argument to toArray.
    */
   private static final PropertyValue[] dummy = new PropertyValue[0];

   private final DataService _dataService;

   private static final ManagedObjectReference[] EMPTY_MORS = new ManagedObjectReference[0];

   public StretchedStorageResolver(DataService dataService) {
      if (dataService == null) {
         throw new IllegalArgumentException("Unable to instantiate "
                  + StretchedStorageResolver.class.getName());
      }
      _dataService = dataService;
   }

   /**
    * Return an array containing infos for each datastore associated with virtual machine
    * @param vmRef virtual machine
    * @return array of DatastoreMirrorsInfo objects
    * @throws Exception
    */
   public DatastoreMirrorsInfo[] getDatastoresInfoByVm(ManagedObjectReference vmRef)
      throws Exception {
      List<DatastoreMirrorsInfo> datastoresInfo = new ArrayList<DatastoreMirrorsInfo>();
      // A null result is turned into an empty array, so callers never receive null from this
      // method.
      PropertyValue[] values = getVmDatastoreUrls(vmRef);
      if (values == null) {
         LOGGER.warn("Received no datastore urls for '" + vmRef.getValue() + "'.");
         return new DatastoreMirrorsInfo[0];
      }
      for (PropertyValue pv : values) {
         // Entries without a String value or without a reference owner are logged and skipped.
         if ((pv.value instanceof String) && (pv.resourceObject instanceof ManagedObjectReference)) {
            DatastoreMirrorsInfo datastoreInfo = new DatastoreMirrorsInfo();
            datastoreInfo.ref = (ManagedObjectReference) pv.resourceObject;
            datastoreInfo.url = (String) pv.value;
            datastoresInfo.add(datastoreInfo);
         } else {
            LOGGER.warn("Bad data results - " + pv.value + ", " + pv.resourceObject);
         }
      }

      // Fills in mirrors in place on the collected infos before they are copied to the array.
      updateDatastoreMirrors(datastoresInfo);

      return (DatastoreMirrorsInfo[]) ArrayUtil.toArray(datastoresInfo, DatastoreMirrorsInfo.class);
   }

   /*
    * Get all datastores globally and their 'summary.url' references to pair
    * with the given datastores by matching them with 'summary.url'.
    */
   void updateDatastoreMirrors(List<DatastoreMirrorsInfo> datastoreInfos) throws Exception {
      // All datastores are fetched once and reused for every entry. Checking 3 VM datastores
      // against 50 candidates costs 150 comparisons.
      ResultItem[] datastores = getAllDatastores();
      for (DatastoreMirrorsInfo datastore : datastoreInfos) {
         ManagedObjectReference[] mirrors = extractMirrors(datastore, datastores);
         // An empty match leaves the field as it was rather than storing an empty array.
         if (!ArrayUtil.isNullOrEmpty(mirrors)) {
            datastore.mirrors = mirrors;
         }
      }
   }

   /*
    * Get all globally available datastores.
    */
   ResultItem[] getAllDatastores() throws Exception {

      // params
      Constraint constraint = new Constraint();
      constraint.targetType = Datastore.class.getSimpleName();
      // query
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {DATASTORE_URL_PROPERTY});
      query.name = "retrieveAllDatastoresGlobally";
      ResultItem[] datastores = QueryUtil.getData(_dataService, query).items;
      return datastores;
   }

   /**
    * Get vm known datastores.
    */
   PropertyValue[] getVmDatastoreUrls(ManagedObjectReference vmRef) throws Exception {
      // params
      String[] props = {DATASTORE_TYPE_PROPERTY, DATASTORE_URL_PROPERTY};
      PropertyValue[] result =
               QueryUtil.getPropertiesForRelatedObjects(_dataService, vmRef, DATASTORES_RELATION,
                        Datastore.class.getSimpleName(), props);
      if (result != null) {
         // PMEM datastores are removed before the URLs are used for mirror matching.
         result = skipPMemDatastores(result);
      }

      return result;
   }

   /**
    * Two passes. The first collects the stores whose 'summary.type' is PMEM. The second drops
    * every property of those stores, including the URL. Example: store A has type PMEM plus a url,
    * and store B has type VMFS plus a url. Only B's two values remain.
    */
   PropertyValue[] skipPMemDatastores(PropertyValue[] input) throws Exception {
      HashSet<Object> pmemList = new HashSet<Object>();
      for (PropertyValue pv : input) {
         String name = pv.propertyName;
         if (DATASTORE_TYPE_PROPERTY.equals(name)) {
            Object value = pv.value;
            if (PMEM.equals(value)) {
               Object store = pv.resourceObject;
               pmemList.add(store);
            }
         }
      }
      ArrayList<PropertyValue> output = new ArrayList<PropertyValue>();
      for (PropertyValue pv : input) {
         Object store = pv.resourceObject;
         if (!pmemList.contains(store)) {
            output.add(pv);
         }
      }
      PropertyValue[] retVal = output.toArray(dummy);
      return retVal;
   }

   /*
    * Find all datastores matching the url of the given datastore. Datastore itself is excluded.
    */
   static ManagedObjectReference[] extractMirrors(DatastoreMirrorsInfo datastore,
            ResultItem[] candidateMirrors) {
      // Every early exit and the no-match case return an empty array rather than null.
      ManagedObjectReference[] mirrors = EMPTY_MORS;
      if ((datastore == null) || (datastore.ref == null)) {
         LOGGER.warn("DatastoreRef is null! Return an empty array.");
         return mirrors;
      }
      if (ArrayUtil.isNullOrEmpty(candidateMirrors)) {
         LOGGER.warn("No candidate mirrors provided! Return an empty array.");
         return mirrors;
      }

      for (ResultItem datastoreData : candidateMirrors) {
         if (ArrayUtil.isNullOrEmpty(datastoreData.properties)) {
            LOGGER.warn("Empty datastore props array - " + datastoreData.properties);
            continue;
         }

         // properties contains only 'summary.url', the single property requested by the query
         PropertyValue pv = datastoreData.properties[0];
         if ((pv.resourceObject instanceof ManagedObjectReference)
                  && (pv.value instanceof String)) {
            ManagedObjectReference mirrorRef = (ManagedObjectReference) pv.resourceObject;
            String mirrorUrl = (String) pv.value;
            // A datastore's own entry carries the same URL, so it is excluded by reference. Any
            // other datastore with an equal URL counts as a mirror.
            if ((datastore.url.equals(mirrorUrl))
                     && !ManagedObjectUtil.areEqual(datastore.ref, mirrorRef)) {
               mirrors = (ManagedObjectReference[]) ArrayUtil.append(mirrors, mirrorRef);
            }
         } else {
            LOGGER.warn("Bad datastore data - " + pv.value + ", " + pv.resourceObject);
         }
      }

      return mirrors;
   }
}
