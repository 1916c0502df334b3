/*
 * Computes derived datastore properties for the data service. Each getter reads a raw datastore
 * property ("info" or "host") through QueryUtil and reduces it. It derives SSD backing from VMFS
 * info, a localized drive-type label from that SSD check, host references from the host mounts,
 * and protocol-endpoint UUIDs from vVol info. All getters share the DataService given to the
 * constructor.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.search.util.LocalizationUtil;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This is the datastore property provider.
 * It provides all properties which correspond to each defined method
 * in  DatastorePropertyProvider class
 *
 */
public class DatastorePropertyProvider implements PropertyProviderBean {

   /**
    * Name of the datastore property that holds the Datastore.Info object, read by both the SSD
    * check and the protocol-endpoint getter.
    */
   private static String DS_INFO_PROPERTY = "info";

   /**
    * Name of the property that holds the datastore's host mounts, read by getHostKey.
    */
   private static String DS_HOST_PROPERTY = "host";

   private static final Log _logger = LogFactory.getLog(DatastorePropertyProvider.class);

   private DataService _dataService;

   public DatastorePropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }


   /**
    * Returns whether the datastore is backed by SSD disk or not.
    */
   @type("Datastore")
   public Boolean getBackedBySSD(ManagedObjectReference datastoreRef) throws Exception {

      if (datastoreRef == null) {
         _logger.error("getBackedBySSD: datastoreRef can't be null.");
         throw new IllegalArgumentException("datastoreRef can't be null");
      }

      // A null info value fails the instanceof test below and yields false. A value of an
      // unrelated class makes this cast throw.
      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService,
                                                           datastoreRef,
                                                           DS_INFO_PROPERTY);

      // SSD information is read from VmfsDatastoreInfo only.
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         return false;
      }
      VmfsDatastoreInfo vmfsDsInfo = (VmfsDatastoreInfo) dsInfo;
      // Get vmfs SSD information from the info object
      VmfsVolume vmfsVolume = vmfsDsInfo.getVmfs();
      // A VMFS info that has no volume reports false.
      if (vmfsVolume != null) {
         return vmfsVolume.getSsd();
      }
      return false;
   }

   @ModelMetadata(
         type = "Datastore",
         property = "host.key")
   public ManagedObjectReference[] getHostKey(ManagedObjectReference datastoreRef) {
      Datastore.HostMount[] hostMounts = null;
      ManagedObjectReference[] result = null;
      // A failure to read the mounts is logged, not thrown. hostMounts then stays null and the
      // method returns null, as it also does for an empty mount list.
      try {
         hostMounts = (Datastore.HostMount[]) QueryUtil.getProperty(_dataService,
                                                          datastoreRef,
                                                          DS_HOST_PROPERTY);
      } catch (Exception e) {
         _logger.error("Unable to retrieve the host mounts for datastore " + datastoreRef, e);
      }
      if (!ArrayUtil.isNullOrEmpty(hostMounts)) {
         // Keeps mount order, so the i-th result is the host key of the i-th mount; for example,
         // three mounts give a three-element array of host references.
         result = new ManagedObjectReference[hostMounts.length];
         for (int i = 0; i < hostMounts.length; i++) {
            result[i] = hostMounts[i].key;
         }
      }
      return result;
   }

   /**
    * Returns the Drive type of the datastore.
    */
   @type("Datastore")
   public String getDriveType(ManagedObjectReference datastoreRef) throws Exception {
      // Delegates to getBackedBySSD, so a null reference raises IllegalArgumentException here too,
      // and non-VMFS datastores get the non-SSD label.
      boolean isSSD = getBackedBySSD(datastoreRef);
      if (isSSD) {
         String str = LocalizationUtil.getLocalizedString("datastore.driveType.ssd");
         return str;
      } else {
         String str = LocalizationUtil.getLocalizedString("datastore.driveType.nonssd");
         return str;
      }
   }

   @ModelMetadata(
      type = "Datastore",
      property = "info.vvolDS.hostPE.protocolEndpoint")
   public String[] getProtocolEndpoint(ManagedObjectReference datastoreRef) throws Exception {

      // Endpoints are read only from vVol info. Any other info type, a missing vVol volume or a
      // missing host-endpoint list returns null.
      Object datastoreInfo = QueryUtil.getProperty(_dataService, datastoreRef, DS_INFO_PROPERTY);

      if (datastoreInfo instanceof VvolDatastoreInfo) {
         VvolVolume vVolVolume = ((VvolDatastoreInfo) datastoreInfo).getVvolDS();
         if (vVolVolume == null) {
            return null;
         }

         List<String> result = new ArrayList<>();

         VvolVolume.HostProtocolEndpoint[] hostProtocolEndpoints = vVolVolume.getHostPE();

         if (hostProtocolEndpoints == null) {
            return null;
         }

         // Flattens the endpoints of every host in order, with no de-duplication. For example, two
         // hosts that each report the same endpoint give that UUID twice.
         for (VvolVolume.HostProtocolEndpoint hostProtocolEndpoint : hostProtocolEndpoints) {
            ProtocolEndpoint[] endpoints = hostProtocolEndpoint.getProtocolEndpoint();
            for (ProtocolEndpoint endpoint : endpoints) {
               result.add(endpoint.getUuid());
            }
         }
         return result.toArray(new String[result.size()]);
      } else {
         return null;
      }
   }

}
