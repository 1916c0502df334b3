package com.vmware.vise.data.query;

/**
 * Answers batches of queries from the registered data adapters and property providers.
 */
public interface DataService {
   /**
    * @return one result set per query of the request, in the request's order
    */
   Response getData(RequestSpec requestSpec);
}
