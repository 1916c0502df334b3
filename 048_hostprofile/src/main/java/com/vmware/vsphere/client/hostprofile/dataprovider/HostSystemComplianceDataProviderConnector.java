package com.vmware.vsphere.client.hostprofile.dataprovider;

import com.vmware.cis.data.provider.DataProvider;
import com.vmware.cis.data.provider.vcenter.VcenterDataProviderFactory;
import com.vmware.vise.util.session.SessionUtil;

/**
 * Creates the providers of the hosts' host-profile compliance status of a manager server, each
 * bound to the session of the user that asks for it.
 */
public class HostSystemComplianceDataProviderConnector implements VcenterDataProviderFactory {

   @Override
   public DataProvider getDataProviderForVcenter(String vcGuid) {
      return new HostSystemComplianceDataProvider(SessionUtil.getHttpSession(), vcGuid);
   }
}
