/*
 * Lists the datastore mounts in a cluster that hosts cannot reach. The cluster's data model
 * supplies its datastore refs, and one batch fetch returns their models with host mounts. Each
 * mount that is not accessible and carries a reason becomes one record, with the reason mapped to
 * the local enum. A second batch fetch of host models then fills in host names. The caller always
 * gets an array, empty when the cluster, its datastores or the fetch yield nothing.
 */
package com.vmware.vsphere.client.cluster.ha.vmcp;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vsphere.client.cluster.ha.ClusterDataModel;
import com.vmware.vsphere.client.cluster.ha.DatastoreDataModel;
import com.vmware.vsphere.client.cluster.ha.HostDataModel;
import com.vmware.vsphere.client.cluster.util.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class InaccessibleDatastoreInfoRetrieverImpl implements InaccessibleDatastoreInfoRetriever {
   private final DataFetchCommand _dataFetchCommand;

   public InaccessibleDatastoreInfoRetrieverImpl(DataFetchCommand dataFetchCommand) {
      // Validate.notNull throws NullPointerException here, so a retriever never exists without a
      // fetch command.
      Validate.notNull(dataFetchCommand);
      _dataFetchCommand = dataFetchCommand;
   }

   @Override
   public InaccessibleDatastoreInfo[] getInaccessibleDatastoreInfo(ManagedObjectReference clusterRef) {
      // Fails fast on a null cluster; the empty result below covers the cases where data is
      // missing.
      Validate.notNull(clusterRef);

      InaccessibleDatastoreInfo[] result = new InaccessibleDatastoreInfo[0];

      ClusterDataModel clusterData = Util.getDataModel(ClusterDataModel.class, clusterRef, _dataFetchCommand);
      if (clusterData == null || ArrayUtils.isEmpty(clusterData.datastores)) {
         return result;
      }

      Collection<DatastoreDataModel> datastoresData =
            _dataFetchCommand.execute(DatastoreDataModel.class, clusterData.datastores);
      if (datastoresData == null) {
         return result;
      }

      // Records are built first with hostName empty, and populateHostNames fills it in place
      // before the list is copied to the array.
      List<InaccessibleDatastoreInfo> inaccessibleInfos = retrieveInaccessbleDsInfos(datastoresData);
      populateHostNames(inaccessibleInfos);

      if (CollectionUtils.isNotEmpty(inaccessibleInfos)) {
         result = inaccessibleInfos.toArray(new InaccessibleDatastoreInfo[inaccessibleInfos.size()]);
      }

      return result;
   }

   /**
    * Sends one batch fetch for all records' hosts and copies each host's name to every record with
    * the same host ref. A host with several inaccessible datastores appears more than once in the
    * request and fills all its records.
    */
   private void populateHostNames(List<InaccessibleDatastoreInfo> inaccessibleInfos) {
      if (CollectionUtils.isNotEmpty(inaccessibleInfos)) {
         ManagedObjectReference[] hostRefs = new ManagedObjectReference[inaccessibleInfos.size()];

         int i = 0;
         for (InaccessibleDatastoreInfo inaccessibleInfo : inaccessibleInfos) {
            hostRefs[i++] = inaccessibleInfo.hostRef;
         }

         Collection<HostDataModel> hostsData = _dataFetchCommand.execute(HostDataModel.class, hostRefs);
         for (HostDataModel hostData : hostsData) {
            for (InaccessibleDatastoreInfo inaccessibleInfo : inaccessibleInfos) {
               if (hostData.provider.equals(inaccessibleInfo.hostRef)) {
                  inaccessibleInfo.hostName = hostData.name;
               }
            }
         }
      }
   }

   private List<InaccessibleDatastoreInfo> retrieveInaccessbleDsInfos(Collection<DatastoreDataModel> datastoresData) {
      List<InaccessibleDatastoreInfo> inaccessibleInfos = new LinkedList<InaccessibleDatastoreInfo>();
      for (DatastoreDataModel datastoreData : datastoresData) {
         if (datastoreData.hostMounts != null) {
            for (Datastore.HostMount hostMount : datastoreData.hostMounts) {
               // Both conditions are needed: a mount flagged inaccessible without a reason, or one
               // with a reason but still accessible, gives no record.
               boolean hostMountNotAccessible = !hostMount.mountInfo.getAccessible();
               String inaccessibleReason = hostMount.getMountInfo().getInaccessibleReason();
               boolean hostMountInaccessibleReasonIsPresented = StringUtils.isNotEmpty(inaccessibleReason);
               if (hostMountNotAccessible && hostMountInaccessibleReasonIsPresented) {
                  inaccessibleInfos.add(newInaccessibleDatastoreInfo(datastoreData, hostMount));
               }
            }
         }
      }
      return inaccessibleInfos;
   }

   /**
    * Builds one record from the datastore model and the mount; hostName stays unset here and is
    * filled later by populateHostNames.
    */
   private InaccessibleDatastoreInfo newInaccessibleDatastoreInfo(DatastoreDataModel datastoreData,
                                                                  Datastore.HostMount hostMount) {
      InaccessibleDatastoreInfo inaccessibleInfo = new InaccessibleDatastoreInfo();
      inaccessibleInfo.hostRef = hostMount.key;
      inaccessibleInfo.datastoreName = datastoreData.name;
      inaccessibleInfo.datastoreRef = (ManagedObjectReference) datastoreData.provider;
      inaccessibleInfo.dsClusterName = datastoreData.dsClusterName;
      inaccessibleInfo.dsClusterRef = datastoreData.dsClusterRef;
      inaccessibleInfo.reason = getInaccessibleReason(hostMount.getMountInfo());

      return inaccessibleInfo;
   }

   /**
    * Maps the mount's reason string to the local enum. Enum.valueOf throws
    * IllegalArgumentException for a string that names no constant. Any other constant, or a null
    * or empty string, gives null.
    */
   private InaccessibleDatastoreInfo.InaccessibleReason getInaccessibleReason(MountInfo mountInfo) {
      InaccessibleDatastoreInfo.InaccessibleReason reason = null;
      String inaccessibleReason = mountInfo.getInaccessibleReason();

      if (inaccessibleReason != null && !"".equals(inaccessibleReason)) {
         MountInfo.InaccessibleReason mountInfoInaccessibleReason =
               Enum.valueOf(MountInfo.InaccessibleReason.class, mountInfo.getInaccessibleReason());

         switch (mountInfoInaccessibleReason) {
         case AllPathsDown_Start:
            reason = InaccessibleDatastoreInfo.InaccessibleReason.APD_DETECTED;
            break;
         case AllPathsDown_Timeout:
            reason = InaccessibleDatastoreInfo.InaccessibleReason.APD_TIMEOUT;
            break;
         case PermanentDeviceLoss:
            reason = InaccessibleDatastoreInfo.InaccessibleReason.PDL;
            break;
         default:
            break;
         }
      }

      return reason;
   }
}
