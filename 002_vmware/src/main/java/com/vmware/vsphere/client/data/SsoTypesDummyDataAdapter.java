/*
 * Registers one data adapter for the listed SSO and client types, so queries on them get an answer
 * even though it provides no properties.
 */
package com.vmware.vsphere.client.data;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;

@type("vsphere:vSphereClientInstance, sso:UserDirectory, sso:DomainManager, sso:ConfigurationManager, " +
               "sso:RoleManager, sso:CertificateStoreManager, sso:PrincipalManager, sso:CertificateAuthorityManager, " +
               "sso:IdentityProvider, psc:ActiveDirectoryManager")
public class SsoTypesDummyDataAdapter implements DataProviderAdapter {
   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      // There are no properties to provide so just return empty data set as response.
      return _createEmptyResponse(requestSpec);
   }

   private Response _createEmptyResponse(RequestSpec spec) {
      Response response = new Response();
      // There is one slot per query spec, which keeps the response aligned with the request, but
      // every slot stays null; an empty querySpec gives an empty array.
      response.resultSet = new ResultSet[spec.querySpec.length];
      return response;
   }
}
