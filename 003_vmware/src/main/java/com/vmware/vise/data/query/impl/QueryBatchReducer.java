/*
 * Runs each group of equivalent queries in a batch once, then fans each result back out to every
 * query in the group. reduceBatch keeps the first query of each group and records, by identity,
 * the group's members. getResultsByOriginalQuery reads that record, so it must follow reduceBatch
 * on the same instance. The kept query receives the result object itself; each other member
 * receives a new ResultSet that shares the items but carries its own query name.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The default reducer: equivalent queries of a batch (same resource spec, result spec and
 * options, whatever their names) run once, and each of them gets the result under its own name.
 */
public class QueryBatchReducer implements BatchedQueryReducer {
   /**
    * The key is the kept query; its list starts with that same query, followed by the later
    * equivalent ones in batch order.
    */
   private final Map<QuerySpec, List<QuerySpec>> _originalsByReduced =
         new IdentityHashMap<QuerySpec, List<QuerySpec>>();

   @Override
   public QuerySpec[] reduceBatch(QuerySpec[] querySpecs) {
      List<QuerySpec> reduced = new ArrayList<QuerySpec>(querySpecs.length);
      for (QuerySpec query : querySpecs) {
         QuerySpec match = null;
         // Linear scan over the kept queries, so the cost grows with the square of the batch size.
         for (QuerySpec candidate : reduced) {
            if (areEquivalent(candidate, query)) {
               match = candidate;
               break;
            }
         }
         if (match == null) {
            reduced.add(query);
            List<QuerySpec> originals = new ArrayList<QuerySpec>(1);
            originals.add(query);
            _originalsByReduced.put(query, originals);
         } else {
            // Example: for queries A, B and A2, with A2 equivalent to A, the batch reduces to [A,
            // B], recorded as A to [A, A2] and B to [B].
            _originalsByReduced.get(match).add(query);
         }
      }
      return reduced.toArray(new QuerySpec[reduced.size()]);
   }

   @Override
   public Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(
         Map<QuerySpec, ResultSetInfo> results) {
      Map<QuerySpec, ResultSetInfo> resultsByOriginal =
            new IdentityHashMap<QuerySpec, ResultSetInfo>();
      for (Map.Entry<QuerySpec, ResultSetInfo> entry : results.entrySet()) {
         QuerySpec reducedQuery = entry.getKey();
         ResultSetInfo info = entry.getValue();
         List<QuerySpec> originals = _originalsByReduced.get(reducedQuery);
         // A result this instance did not reduce passes through unchanged.
         if (originals == null) {
            resultsByOriginal.put(reducedQuery, info);
            continue;
         }
         for (QuerySpec original : originals) {
            // Only the kept query receives the info object itself; the others receive copies.
            resultsByOriginal.put(original,
                  original == reducedQuery ? info : copyFor(original, info));
         }
      }
      return resultsByOriginal;
   }

   private static boolean areEquivalent(QuerySpec a, QuerySpec b) {
      // Names are not compared, so queries that differ only by name are merged; the comparison
      // relies on the equals of each spec class.
      return a == b || (Objects.equals(a.resourceSpec, b.resourceSpec)
            && Objects.equals(a.resultSpec, b.resultSpec)
            && Objects.equals(a.options, b.options));
   }

   private static ResultSetInfo copyFor(QuerySpec query, ResultSetInfo info) {
      ResultSet source = info.getResultSet();
      ResultSet copy = new ResultSet();
      // The copy shares items, facets and error with the source, so a change to an item shows in
      // every result of the group.
      copy.items = source.items;
      copy.totalMatchedObjectCount = source.totalMatchedObjectCount;
      copy.facets = source.facets;
      copy.error = source.error;
      copy.queryName = query.name;
      return ResultSetInfo.getResultSetInfo(copy, info.isSorted(), info.isPaged());
   }
}
