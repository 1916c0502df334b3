/*
 * Supplies the bound and candidate iSCSI port grids of a host's port-binding view. Both getters
 * query a host property with the iSCSI HBA name as a parameter through
 * NetworkUtil.requestPropertyWithParam. They then convert the returned port infos into items via
 * createIscsiPortInfoItem. The bound getter first checks the Host.Config.Storage privilege and
 * returns a no-privilege marker instead of querying. The candidate getter queries without that
 * check.
 */
package com.vmware.vsphere.client.h5.network.host.iscsi;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.h5.network.host.iscsi.model.BoundIscsiPortInfoData;
import com.vmware.vsphere.client.h5.network.host.iscsi.model.CandidateIscsiPortInfoData;
import com.vmware.vsphere.client.h5.network.host.iscsi.model.IscsiPortInfoItem;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the bound and candidate iSCSI port info of a host for the
 * iSCSI port binding.
 */
public class HostIscsiPortBindingPropertyProvider implements PropertyProviderBean {
   /**
    * Privilege the user must hold on the host before bound ports are queried.
    */
   private static final String HOST_CONFIG_STORAGE_PRIV = "Host.Config.Storage";
   /**
    * Host property names passed to requestPropertyWithParam together with the HBA name.
    */
   private static final String BOUND_ISCSI_PORT_INFO = "boundIscsiPortInfo";
   private static final String CANDIDATE_ISCSI_PORT_INFO = "candidateIscsiInfo";

   private static final Log _logger = LogFactory
         .getLog(HostIscsiPortBindingPropertyProvider.class);

   /**
    * Both are injected once through the constructor and shared by the two getters for every query.
    */
   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;

   public HostIscsiPortBindingPropertyProvider(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
   }

   /**
    * Gets the data for the "bound VMkernel adapters" grid.
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "iscsiPortBinding",
         property = "boundIscsiPortInfoData")
   public BoundIscsiPortInfoData getBoundIscsiPortInfoData(ManagedObjectReference hostRef,
         String iscsiHbaName) throws Exception {
      // When the privilege is missing, this returns early with hasPrivileges false and
      // portInfoItems left null, so no port query is made.
      String[] privileges = (String[]) _queryExecutor.getProperty(hostRef, "grantedPrivileges");
      if (!AuthorizationUtil.isPrivilegeGranted(
            new String[] { HOST_CONFIG_STORAGE_PRIV }, privileges)) {
         return BoundIscsiPortInfoData.newInstanceForNoPrivileges();
      }

      IscsiManager.IscsiPortInfo[] iscsiPortInfos = (IscsiManager.IscsiPortInfo[]) NetworkUtil.requestPropertyWithParam(_queryExecutor,
            _querySpecBuilder, hostRef, BOUND_ISCSI_PORT_INFO, iscsiHbaName);
      // Passing false builds full items, which include the path status of each vnic/pnic pair.
      return BoundIscsiPortInfoData.newInstance(createIscsiPortInfoItem(iscsiPortInfos, false));
   }

   /**
    * Gets the data for the "candidate VMkernel adapters" grid.
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "iscsiPortBinding",
         property = "candidateIscsiPortInfoData")
   public CandidateIscsiPortInfoData getCandidateIscsiPortInfoData(
         ManagedObjectReference hostRef, String iscsiHbaName) throws Exception {
      // The candidate query runs without a privilege check.
      IscsiManager.IscsiPortInfo[] iscsiPortInfos = (IscsiManager.IscsiPortInfo[]) NetworkUtil.requestPropertyWithParam(_queryExecutor,
            _querySpecBuilder, hostRef, CANDIDATE_ISCSI_PORT_INFO, iscsiHbaName);

      // Passing true builds candidate items, which leave out the path status and mark an item
      // non-compliant unless it has both a vnic and a pnic.
      return CandidateIscsiPortInfoData
            .newInstance(createIscsiPortInfoItem(iscsiPortInfos, true));
   }

   private static IscsiPortInfoItem[] createIscsiPortInfoItem(IscsiManager.IscsiPortInfo[] iscsiPortInfos,
         boolean isCandidate) {
      // A null query result becomes an empty array, so the grid data never holds null here.
      if (iscsiPortInfos == null) {
         return new IscsiPortInfoItem[0];
      }
      // Each port info yields one item at the same index. For example, three infos give three
      // items in the same order, and a null element yields an empty item.
      IscsiPortInfoItem[] items = new IscsiPortInfoItem[iscsiPortInfos.length];
      for (int i = 0; i < items.length; i++) {
         items[i] = isCandidate ? IscsiPortInfoItem
               .newInstanceForCandidateIsciItem(iscsiPortInfos[i]) : IscsiPortInfoItem
               .newInstance(iscsiPortInfos[i]);
      }
      return items;
   }
}
