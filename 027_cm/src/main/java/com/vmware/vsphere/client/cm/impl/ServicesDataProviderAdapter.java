/*
 * Answers cm:Service queries by fetching service records from the retriever filtered by the
 * constraint, sorting them when the query asks for an order, and building the result set through
 * the base class. The overrides for property values and URIs look up each record's values through
 * the same retriever and its reference through CmReferenceUtil.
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
import com.vmware.vsphere.client.cm.util.InternalServiceInfo;
import com.vmware.vsphere.client.cm.util.ServiceInfoComparator;

import java.net.URI;

/**
 * Data provider for Services.
 */
@type(value = "cm:Service")
public class ServicesDataProviderAdapter extends CmDataProviderAdapterBase<InternalServiceInfo> {
   /**
    * Source of the service records, of their property values, and of the value extractor the sort
    * uses.
    */
   private final DataRetriever _retriever;

   /**
    * CTOR.
    *
    * @param retriever component used to retrieve the data.
    */
   public ServicesDataProviderAdapter(DataRetriever retriever,
            CmAuthorizationService cmAuthzService) {
      super(cmAuthzService);
      _retriever = retriever;
   }

   @Override
   protected ResultSet processQueryInternal(Constraint constraint, QuerySpec querySpec) {
      DataRetrieverResult<InternalServiceInfo> retrievalResult =
               _retriever.retrieveServices(constraint);

      ResultSpec resultSpec = querySpec.resultSpec;

      // Sorting runs only with a result spec that has an order and a null or positive
      // maxResultCount, so maxResultCount 0 returns the records unsorted.
      if (resultSpec != null && (resultSpec.maxResultCount == null
               || resultSpec.maxResultCount > 0)
               && resultSpec.order != null) {
         // The comparator gets the full result array and the extractor so it can compare records
         // by the properties named in the order.
         retrievalResult.sort(new ServiceInfoComparator(resultSpec.order,
                  _retriever.getServiceValueExtractor(), retrievalResult.getResult()));
      }

      ResultSet result = createResultSet(querySpec, retrievalResult);
      return result;
   }

   @Override
   protected Object[][] getPropertyValues(InternalServiceInfo[] services,
            String[] propertyNames) {
      return _retriever.getServiceValues(services, propertyNames);
   }

   @Override
   protected URI getUri(InternalServiceInfo info) {
      return CmReferenceUtil.getServiceReference(info);
   }
}
