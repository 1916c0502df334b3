package com.vmware.vise.data.query.transform;

import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;

/**
 * Rewrites queries into the form the data adapters and property providers serve.
 */
public interface DataTransformer {
   Transformer.Result<QuerySpec> transformQuery(QuerySpec querySpec);

   /**
    * @return the result of each query, keyed by the query
    */
   Map<QuerySpec, Transformer.Result<QuerySpec>> transformQueries(List<QuerySpec> querySpecs);
}
