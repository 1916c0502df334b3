package com.vmware.vsphere.client.common.data;

import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides extra methods for manipulating query results
 *
 */
public class DataProviderAdapterHelper {

   /**
    * Merges the specified result sets into a single result set by including all items from the sets.
    * Any duplicates are not removed (or otherwise processed). Errors of the individual result sets
    * are combined into the error of the merged result set.
    * 
    * @param resultSets list of result sets
    * @return ResultSet with the items, total matched object count and errors of the individual result sets 
    */
   public final static ResultSet mergeResultSets(List<ResultSet> resultSets) {
      // An empty list gives an empty result set. A null list throws NullPointerException.
      if (resultSets.size() == 0) {
         return ResultUtil.newEmptyResultSet();
      }
      else if (resultSets.size() == 1) {
         // Single result set is returned as is
         return resultSets.get(0);
      }
      else {
         List<ResultItem> items = new ArrayList<>();
         List<Exception> exceptions = null;
         int matchedObjectCount = 0;
         
         for (ResultSet resultSet : resultSets) {
            if (resultSet.items != null) {
               items.addAll(Arrays.asList(resultSet.items));
            }
            // This mutates the input result set. A set with 3 items and no count gets count 3, and
            // one with no items gets 0.
            if (resultSet.totalMatchedObjectCount == null)
            {
               resultSet.totalMatchedObjectCount = (resultSet.items != null) ? resultSet.items.length : 0;
            }
            // Counts are summed as int, e.g. sets counting 5 and 3 give a merged count of 8. Item
            // order follows list order, and duplicates are kept.
            matchedObjectCount += resultSet.totalMatchedObjectCount;
            if (resultSet.error != null) {
               if (exceptions == null) {
                  exceptions = new ArrayList<>();
               }
               exceptions.add(resultSet.error);
            }
         }
         
         ResultSet merged = new ResultSet();
         merged.totalMatchedObjectCount = matchedObjectCount;
         merged.items = items.toArray(new ResultItem[items.size()]);

         if (exceptions != null) {
            assert(!exceptions.isEmpty());
            // Two or more errors are wrapped in a CompositeException. A single error is kept as
            // is, unwrapped.
            if (exceptions.size() > 1) {
                merged.error = new CompositeException(exceptions.toArray(new Exception[exceptions.size()]));
            } else {
               merged.error = exceptions.get(0);
            }
         }
         return merged;
      }
   }
}
