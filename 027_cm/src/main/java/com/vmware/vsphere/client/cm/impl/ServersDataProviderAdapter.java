/*
 * Serves cm:Server queries: the retriever filters servers by the constraint, this class sorts them
 * when the result spec asks for an order, and the base class builds the result set from
 * getPropertyValues and getUri. The authorization service is handed to the base class, which is
 * what uses it.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.cm.util.CmAuthorizationService;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.DataRetriever;
import com.vmware.vsphere.client.cm.util.DataRetrieverResult;
import com.vmware.vsphere.client.cm.util.InternalServerInfo;
import com.vmware.vsphere.client.cm.util.ServerComparator;

import java.net.URI;

/**
 * Data provider adapter for the cm:Server type.
 */
@type("cm:Server")
public class ServersDataProviderAdapter extends CmDataProviderAdapterBase<InternalServerInfo> {
   private final DataRetriever _retriever;

   public ServersDataProviderAdapter(DataRetriever retriever, CmAuthorizationService cmAuthzService) {
      super(cmAuthzService);
      _retriever = retriever;
   }

   @Override
   protected ResultSet processQueryInternal(Constraint constraint, QuerySpec querySpec) {
      DataRetrieverResult<InternalServerInfo> retrievalResult = _retriever.retrieveServers(constraint);
      // Process sorting. Filtering by the constraint is done in the
      // retrieveServers method.
      ResultSpec resultSpec = querySpec.resultSpec;
      // Sorting runs only when an order is given and the count is uncapped (null) or positive;
      // maxResultCount 0 skips it since no rows are returned.
      if (resultSpec != null && (resultSpec.maxResultCount == null || resultSpec.maxResultCount > 0)
            && resultSpec.order != null) {
         InternalServerInfo[] servers = retrievalResult.getResult();
         // With zero or one server there is nothing to order, so no comparator is built.
         if (servers.length > 1) {
            retrievalResult.sort(new ServerComparator(resultSpec.order, _retriever.getServerValueExtractor()));
         }
      }
      ResultSet result = createResultSet(querySpec, retrievalResult);
      return result;
   }

   @Override
   protected Object[][] getPropertyValues(InternalServerInfo[] services, String[] propertyNames) {
      // The retriever both fetches servers and extracts their values, keeping this lookup
      // consistent with the extractor that the sort comparator uses.
      return _retriever.getServerValues(services, propertyNames);
   }

   @Override
   protected URI getUri(InternalServerInfo info) {
      return CmReferenceUtil.getServerReference(info);
   }
}
