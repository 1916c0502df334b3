package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.Map;
import java.util.Set;

/**
 * Applies the result specs (ordering and paging) to the results and puts the results in the
 * order of the queries.
 */
final class ResultsManager {

   private ResultsManager() {
   }

   /**
    * Sorts the results that are not sorted yet (and those of the given queries) and pages those
    * that are not paged yet, in place; the given map then holds results marked sorted and paged.
    *
    * @return the given map
    */
   static Map<QuerySpec, ResultSetInfo> applyResultSpecsToResults(
         Map<QuerySpec, ResultSetInfo> results, Set<QuerySpec> queriesPendingFurtherSorting) {
      for (Map.Entry<QuerySpec, ResultSetInfo> entry : results.entrySet()) {
         QuerySpec query = entry.getKey();
         entry.setValue(applyResultSpec(query, entry.getValue(),
               queriesPendingFurtherSorting.contains(query)));
      }
      return results;
   }

   /**
    * Sorts and pages the results that are not sorted or paged yet.
    *
    * @return the result of each query, in the order of the queries; a query without a result
    *         gets an empty one
    */
   static ResultSet[] orderResultsPerQueryOrder(QuerySpec[] querySpecs,
         Map<QuerySpec, ResultSetInfo> results) {
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec query = querySpecs[i];
         ResultSetInfo info = (results == null) ? null : results.get(query);
         if (info == null) {
            info = ResultSetInfo.newEmptyResultSetInfo(query.name);
         }
         resultSets[i] = applyResultSpec(query, info, false).getResultSet();
         resultSets[i].queryName = query.name;
      }
      return resultSets;
   }

   /**
    * Sorts (if not sorted yet, or if asked) and pages (if not paged yet) the result in place.
    *
    * @return the result marked sorted and paged
    */
   private static ResultSetInfo applyResultSpec(QuerySpec query, ResultSetInfo info,
         boolean sort) {
      ResultSet resultSet = info.getResultSet();
      if (resultSet.error != null) {
         return info;
      }
      if (sort || !info.isSorted()) {
         ResultUtil.sortResult(resultSet, query.resultSpec);
      }
      if (!info.isPaged()) {
         ResultUtil.pageResult(resultSet, query.resultSpec);
      }
      return ResultSetInfo.getResultSetInfo(resultSet, true, true);
   }
}
