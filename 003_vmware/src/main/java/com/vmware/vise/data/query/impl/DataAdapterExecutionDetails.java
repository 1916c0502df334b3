/*
 * Immutable record of one data adapter call: the adapter, an invocation id, the elapsed time and
 * the batch of queries it served, built only inside the package.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

/**
 * How long one data adapter call took, for which queries.
 */
public class DataAdapterExecutionDetails {
   private final DataAdapterInfo _dataAdapterInfo;
   private final String _invocationId;
   private final long _elapsedTime;
   private final QuerySpec[] _querySpecs;

   DataAdapterExecutionDetails(DataAdapterInfo dataAdapterInfo, String invocationId,
         long elapsedTime, QuerySpec[] querySpecs) {
      _dataAdapterInfo = dataAdapterInfo;
      _invocationId = invocationId;
      _elapsedTime = elapsedTime;
      // The query array is kept as given, so getQuerySpecs returns the same array the caller
      // passed in.
      _querySpecs = querySpecs;
   }

   public DataAdapterInfo getDataAdapterInfo() {
      return _dataAdapterInfo;
   }

   public String getInvocationId() {
      return _invocationId;
   }

   public long getElapsedTime() {
      return _elapsedTime;
   }

   public QuerySpec[] getQuerySpecs() {
      return _querySpecs;
   }
}
