package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.Map;

/**
 * Reduces a batch of queries before it runs, and maps the results of the reduced batch back to
 * the queries of the original batch. One instance serves one batch.
 */
public interface BatchedQueryReducer {
   QuerySpec[] reduceBatch(QuerySpec[] querySpecs);

   Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(Map<QuerySpec, ResultSetInfo> results);
}
