/*
 * Produces a data provider for one vCenter GUID that filters virtual machines by storage policy
 * compliance. The three collaborators are checked once at construction and shared by every
 * provider created. Each call to getDataProviderForVcenter binds them to the caller's current HTTP
 * session and the requested GUID in a new SpbmDataProviderImpl.
 */
package com.vmware.vsphere.client.spbm.dataprovider;

import com.vmware.cis.data.provider.DataProvider;
import com.vmware.cis.data.provider.vcenter.VcenterDataProviderFactory;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;

/**
 * Creates SPBM data providers for a specific vCenter GUID.
 *
 */
public class SpbmDataProviderConnector implements VcenterDataProviderFactory {
   private final PbmServiceFactory _pbmServiceFactory;
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   
   /**
    * All three arguments must be non-null, or Validate throws IllegalArgumentException before any
    * field is set.
    */
   public SpbmDataProviderConnector(PbmServiceFactory pbmServiceFactory,
                                    QueryExecutor queryExecutor,
                                    QuerySpecBuilder querySpecBuilder) {
      Validate.notNull(pbmServiceFactory);
      Validate.notNull(queryExecutor);
      Validate.notNull(querySpecBuilder);
      
      _pbmServiceFactory = pbmServiceFactory;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }
   
   @Override
   public DataProvider getDataProviderForVcenter(String vcGuid) {
      Validate.notNull(vcGuid);

      // The session is read from the calling thread when the provider is created, so the provider
      // stays tied to that user's session for all its queries.
      HttpSession httpSession = SessionUtil.getHttpSession();
      DataProvider dataProvider = new SpbmDataProviderImpl(_pbmServiceFactory,
                                                           _queryExecutor,
                                                           _querySpecBuilder,
                                                           httpSession,
                                                           vcGuid);
      
      return dataProvider;
   }

}
