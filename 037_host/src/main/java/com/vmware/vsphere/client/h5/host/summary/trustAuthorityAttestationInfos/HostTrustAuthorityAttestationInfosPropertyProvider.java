package com.vmware.vsphere.client.h5.host.summary.trustAuthorityAttestationInfos;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.TrustAuthorityAttestationInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * PropertyProviderBean implementation for host summary Trust Authority Attestations.
 */
public class HostTrustAuthorityAttestationInfosPropertyProvider implements PropertyProviderBean {
   /**
    * Getter for Trust Authority Attestations property.
    *
    * Method returns data about host's Trust Authority Attestations.
    */
   @type("HostSystem")
   public TrustAuthorityAttestationInfo[] getHostSummaryTrustAuthorityAttestationInfos(
         ManagedObjectReference hostRef) throws Exception {

      // The reference is cast straight to HostSystem, so it must point at a host; the summary's
      // attestation array is returned directly with no filtering.
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      return host.getSummary().getTrustAuthorityAttestationInfos();
   }
}
