/*
 * Applies a vCenter server settings change set in three steps inside one try block: historical
 * statistics intervals first, then general server settings, then host reconnects for manual SSL
 * verification. A failure at any step stops the later steps and leaves the earlier ones applied.
 * The raw exception is then placed on the returned result.
 */
package com.vmware.vsphere.client.folder.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vsphere.client.folder.HostVerificationData;
import com.vmware.vsphere.client.folder.VcServerSettingsConfigSpec;
import com.vmware.vsphere.client.folder.VcServerSettingsManager;

public class VCenterServerSettingsMutationProvider implements MutationProvider {

   /**
    * Handed to the VcServerSettingsManager built for each apply call.
    */
   private AuthorizationService _authService;

   public VCenterServerSettingsMutationProvider(AuthorizationService authService) {
      _authService = authService;
   }

   public OperationResult apply(ManagedObjectReference vcRef, VcServerSettingsConfigSpec spec) {

      OperationResult result = new OperationResult();
      result.entity = vcRef;

      try {
         VcServerSettingsManager mgr =
               new VcServerSettingsManager(vcRef, _authService);
         
         // Apply historical data update
         mgr.updateHistoricalIntervals(spec.historicalIntervals);

         // Apply VC settings update
         mgr.updateVcSettings(spec.vcServerSettingsChangeset);

         // Perform manual host verification
         manuallyVerifyHosts(spec.hostVerificationData);
      } catch (Exception e) {
         // The exception is stored as thrown, without conversion to a method fault.
         result.error = e;
      }

      return result;
   }

   /**
    * Reconnects each listed host in turn, using the SSL thumbprint from its entry. A null or empty
    * array does nothing, and an exception from one host skips all hosts after it.
    */
   private void manuallyVerifyHosts(HostVerificationData[] hostVerificationData) throws Exception {
      if (ArrayUtil.isNullOrEmpty(hostVerificationData)) {
         return;
      }

      for (HostVerificationData hostData : hostVerificationData) {
         HostSystem hostSystem =
            (HostSystem) ManagedObjectUtil.getManagedObject(hostData.host);

         // Only the thumbprint is set on the connect spec; the second reconnect argument is passed
         // as null.
         ConnectSpec connectSpec = new ConnectSpec();
         connectSpec.sslThumbprint = hostData.sslThumbprint;
         hostSystem.reconnect(connectSpec, null);
      }
   }
}
