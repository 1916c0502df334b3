package com.vmware.vise.data.query;

/**
 * Answers queries for the types it is registered for (by its {@link type} annotation).
 */
public interface DataProviderAdapter {
   /**
    * @return one result set per query of the request, in the request's order
    */
   Response getData(RequestSpec request) throws Exception;
}
