/*
 * Builds the extended storage provider system list for a vCenter reference and gives vSAN storage
 * arrays readable names. getStorageProviderSystemInfoEx reads the storageProviderSystems property
 * through the query service, wraps each entry, and counts entries whose first provider is a vSAN
 * VASA provider. Only when that count is positive does populateVsanDatastoreNames run a second
 * query for vSAN datastores on the same server and copy a matching datastore name into each
 * entry's friendly name. Both queries use the single QueryService taken from the factory in the
 * constructor.
 */
package com.vmware.vsphere.client.h5.storage.impl.vasa;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.sms.StorageProviderInfo;
import com.vmware.vsphere.client.sms.StorageProviderSystemInfo;
import com.vmware.vsphere.client.sms.StorageProviderSystemInfoEx;

import java.util.HashMap;
import java.util.List;

public class VasaPropertyProvider implements PropertyProviderBean {
   private static final String STORAGE_SYSTEMS_PROP = "storageProviderSystems";
   private static final String NAME_PROP = "name";
   private static final String URL_PROP = "url";
   private static final String DS_TYPE_PROP = "summary.type";
   private static final String VSAN_DS_TYPE = "vsan";

   private final QueryService _queryService;

   public VasaPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @ModelMetadata(type = "Folder",
                  propertyNamespace = "vasa",
                  property = "storageProviderSystemInfoEx")
   public StorageProviderSystemInfoEx[] getStorageProviderSystemInfoEx(
         ManagedObjectReference vcRef) {

      // The cast expects the property to hold a StorageProviderSystemInfo array; a value of
      // another array type would throw ClassCastException here.
      StorageProviderSystemInfo[] storageSystemItems = (StorageProviderSystemInfo[])
            QueryServiceUtil.queryProperty(_queryService, vcRef, STORAGE_SYSTEMS_PROP);

      // A null or empty property yields an empty array rather than null, so callers can iterate
      // the result without a null check.
      if (storageSystemItems == null || storageSystemItems.length == 0) {
         return new StorageProviderSystemInfoEx[0];
      }

      // Each result index holds the wrapped entry from the same input index, so the input order is
      // kept.
      StorageProviderSystemInfoEx[] result = new StorageProviderSystemInfoEx[storageSystemItems.length];
      int numberOfVsanStorageArrays = 0;

      // convert StorageProviderSystemInfo to StorageProviderSystemInfoEx
      // and collect the number of vSAN storage arrays
      for (int i = 0; i < result.length; i++) {
         result[i] = StorageProviderSystemInfoEx.newInstance(storageSystemItems[i]);

         if (hasVsanStorageProviders(storageSystemItems[i])) {
            numberOfVsanStorageArrays++;
         }
      }

      if (numberOfVsanStorageArrays > 0) {
         // many vSAN arrays have names (UUID identifiers) which are not user friendly
         // so we're taking the names of vSAN datastores that correspond to the UUID
         // and using these names to populate the UI
         populateVsanDatastoreNames(vcRef, result);
      }

      return result;
   }

   /**
    * Only the first provider in the list is checked: true when the entry has a storage array and
    * that provider's info is a VasaProviderInfo whose namespace equals vsan ignoring case, so VSAN
    * or Vsan also match.
    */
   private boolean hasVsanStorageProviders(StorageProviderSystemInfo itemInfo) {
      if (itemInfo.storageArray != null &&
            itemInfo.storageProviderInfoList != null &&
            !itemInfo.storageProviderInfoList.isEmpty()) {
         StorageProviderInfo providerInfo = (StorageProviderInfo) itemInfo.storageProviderInfoList.get(0);

         if (providerInfo.providerInfo instanceof VasaProviderInfo) {
            String providerNamespace = ((VasaProviderInfo) providerInfo.providerInfo).namespace;

            if (VSAN_DS_TYPE.equalsIgnoreCase(providerNamespace)) {
               return true;
            }
         }
      }

      return false;
   }

   private void populateVsanDatastoreNames(
         ManagedObjectReference vcRef, StorageProviderSystemInfoEx[] systemInfoItems) {

      // Fetches name and url of datastores whose summary.type is vsan and whose @instanceUuid
      // equals the reference's server GUID, so only datastores on that same server are candidates.
      ResultSet vsanDsData = _queryService.select(NAME_PROP, URL_PROP)
            .from(Datastore.class.getSimpleName())
            .where(LogicalOperator.AND, new PropertyPredicate[] {
                  new PropertyPredicate(DS_TYPE_PROP, PropertyPredicate.ComparisonOperator.EQUAL, VSAN_DS_TYPE),
                  new PropertyPredicate("@instanceUuid", PropertyPredicate.ComparisonOperator.EQUAL, vcRef.getServerGuid())})
            .fetch();
      if (vsanDsData == null) {
         return;
      }

      List<ResourceItem> dsItems = vsanDsData.getItems();

      if (dsItems == null || dsItems.isEmpty()) {
         return;
      }

      // Caches array name to datastore name so repeated array names scan the datastore list once;
      // a name that never matches is not cached and is rescanned for each entry carrying it.
      HashMap<String, String> vsanUuidToDatastoreName = new HashMap<>();

      // Every entry with a storage array name is processed, not only the vSAN ones, and an entry
      // with no matching datastore gets a null friendly name.
      for (StorageProviderSystemInfoEx infoEx : systemInfoItems) {
         if (infoEx.storageArray == null || infoEx.storageArray.name == null) {
            continue;
         }

         String vsanUuid = infoEx.storageArray.name;

         if (!vsanUuidToDatastoreName.containsKey(vsanUuid)) {
            // if we did not have the datastore name in the map - try to find a datastore
            // that has the UUID as part of its URL
            for (ResourceItem resourceItem : dsItems) {
               String vsanUrlProp = (String) resourceItem.get(URL_PROP);

               // Plain substring match: an array name appearing anywhere in the URL counts, and
               // the first such datastore in result order wins.
               if (vsanUrlProp != null && vsanUrlProp.indexOf(vsanUuid) >= 0) {
                  vsanUuidToDatastoreName.put(vsanUuid, (String) resourceItem.get(NAME_PROP));
                  break;
               }
            }
         }

         infoEx.storageArrayFriendlyName = vsanUuidToDatastoreName.get(vsanUuid);
      }
   }
}
