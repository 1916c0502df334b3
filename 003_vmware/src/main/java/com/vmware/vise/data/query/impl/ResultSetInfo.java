package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

/**
 * A result set together with whether it is already sorted and paged as its query asks.
 */
final class ResultSetInfo {
   private final ResultSet _resultSet;
   private final boolean _sorted;
   private final boolean _paged;

   private ResultSetInfo(ResultSet resultSet, boolean sorted, boolean paged) {
      assert resultSet != null;
      _resultSet = resultSet;
      _sorted = sorted;
      _paged = paged;
   }

   static ResultSetInfo getResultSetInfo(ResultSet resultSet, boolean sorted, boolean paged) {
      return new ResultSetInfo(resultSet, sorted, paged);
   }

   /**
    * The result of a property provider (true) follows the order and number of the objects it was
    * asked for, so it is neither sorted nor paged; any other result counts as both.
    */
   static ResultSetInfo getResultSetInfo(ResultSet resultSet, boolean providerResult) {
      return new ResultSetInfo(resultSet, !providerResult, !providerResult);
   }

   static ResultSetInfo newEmptyResultSetInfo() {
      return newEmptyResultSetInfo(null);
   }

   static ResultSetInfo newEmptyResultSetInfo(String queryName) {
      ResultSet resultSet = new ResultSet();
      resultSet.items = new ResultItem[0];
      resultSet.totalMatchedObjectCount = 0;
      resultSet.queryName = queryName;
      return new ResultSetInfo(resultSet, true, true);
   }

   static ResultSetInfo createErrorResult(Exception error) {
      ResultSet resultSet = new ResultSet();
      resultSet.error = error;
      return new ResultSetInfo(resultSet, true, true);
   }

   ResultSet getResultSet() {
      return _resultSet;
   }

   boolean isSorted() {
      return _sorted;
   }

   boolean isPaged() {
      return _paged;
   }
}
