package com.vmware.vsphere.client.common.data;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataProviderAdapterHelper {
   /**
    * Utility function to merge a list of result sets. Sums the total count and
    * compiles all items from all result sets in the list of results.
    *
    * @param resultSets The list of resultsets to merge.
    * @return The merged result set.
    */
   public static final ResultSet mergeResultSets(List<ResultSet> resultSets) {
      if (resultSets.size() == 0) {
         return ResultUtil.newEmptyResultSet();
      } else if (resultSets.size() == 1) {
         // The single set is passed through untouched, so a null totalMatchedObjectCount stays
         // null here.
         return (resultSets.get(0));
      }

      List<ResultItem> allItems = new ArrayList<ResultItem>();
      List<Exception> errors = null;
      int totalCount = 0;

      for (ResultSet resultSet : resultSets) {
         if (resultSet.items != null) {
            allItems.addAll(Arrays.asList(resultSet.items));
         }
         // This writes the count back into the caller's result set, not into a copy.
         if (resultSet.totalMatchedObjectCount == null) {
            // A sub-result query implementation has not set the totalMatchedObjectCount,
            // so assume that all found objects were part of the result.
            resultSet.totalMatchedObjectCount = (resultSet.items != null) ? resultSet.items.length : 0;
         }
         // For example, a set of 3 items with no count plus a set with count 10 gives a total of
         // 13.
         totalCount += resultSet.totalMatchedObjectCount;

         if (resultSet.error != null) {
            // One of the result sets contains an error. Aggregate the errors in a list.
            // The resulting error depends on how many errors were aggregated.
            if (errors == null) {
               errors = new ArrayList<>();
            }
            errors.add(resultSet.error);
         }
      }

      ResultSet mergedResultSet = new ResultSet();
      mergedResultSet.totalMatchedObjectCount = totalCount;
      // items is never null in the merged set, even when no input had items.
      mergedResultSet.items = ArrayUtil.toArray(allItems, ResultItem.class);
      if (errors != null) {
         assert !errors.isEmpty();
         // A single error is passed through unwrapped; two or more are wrapped in one
         // CompositeException.
         if (errors.size() > 1) {
            mergedResultSet.error = new CompositeException(ArrayUtil.toArray(errors, Exception.class));
         }
         else {
            mergedResultSet.error = errors.get(0);
         }
      }

      return mergedResultSet;
   }
}
