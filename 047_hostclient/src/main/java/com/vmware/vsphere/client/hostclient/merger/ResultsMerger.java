package com.vmware.vsphere.client.hostclient.merger;

import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.collection.CollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class that merges {@link ResultSet}s
 *
 */
public class ResultsMerger {
   /**
    * Eagerly created single shared instance. The class holds no state, so concurrent calls do not
    * interfere.
    */
   private static ResultsMerger _instance = new ResultsMerger();

   private ResultsMerger() {
   }

   public static ResultsMerger getInstance() {
      return _instance;
   }

   /**
    * Merges new {@link ResultSet}s with a previous one.
    *
    * The items of all new result sets are first combined. If there is no
    * previous result set, the combined items are returned. Otherwise the
    * items are compared by resource object and merged with the previous
    * result: OR gives the union, AND the intersection and EXCEPT the previous
    * items minus the new ones.
    *
    *
    * @param previousResultSet
    *           previous resultSet
    *
    * @param newResultSets
    *           new result sets
    *
    * @param conjoiner
    *           how the new results are merged with the previous ones
    *
    * @return merged result set
    */
   public ResultSet mergeResultSets(ResultSet previousResultSet,
      ResultSet[] newResultSets, Conjoiner conjoiner) {
      // These duplicates are dropped by ResultItem's own equality. Matching by resource object
      // happens only below, once a previous set exists.
      Set<ResultItem> newResults = new HashSet<ResultItem>();
      // The array itself must not be null. Null sets and sets with null items are skipped, so an
      // empty array yields an empty result.
      for (ResultSet resultSet : newResultSets) {
         if (resultSet != null && resultSet.items != null) {
            Collections.addAll(newResults, resultSet.items);
         }
      }

      // Without a previous set the conjoiner is ignored and not checked, so even an unsupported
      // value returns the combined new items.
      if (previousResultSet == null) {
         ResultSet resultSet = new ResultSet();
         resultSet.items = newResults.toArray(new ResultItem[newResults
               .size()]);
         resultSet.totalMatchedObjectCount = newResults.size();
         return resultSet;
      }

      // Wrapping makes the set operations below compare items by resource object.
      Collection<ComparableResultItem> previousComparableResults = toComparableResultItemList(previousResultSet);
      Collection<ComparableResultItem> newComparableResults = toComparableResultItemList(newResults);

      Collection<ComparableResultItem> comparableResults = new HashSet<ComparableResultItem>();

      // A null conjoiner throws NullPointerException here, since switching on a null enum does.
      switch (conjoiner) {
      case AND:
         comparableResults = CollectionUtil.intersection(
            previousComparableResults, newComparableResults);
         break;
      case OR:
         comparableResults = CollectionUtil.union(previousComparableResults,
            newComparableResults);
         break;
      case EXCEPT:
         comparableResults = CollectionUtil.minus(previousComparableResults,
            newComparableResults);
         break;
      default:
         throw new UnsupportedOperationException("Unsupported conjoiner: " + conjoiner);
      }

      // Convert back to ResultItems
      Collection<ResultItem> results = toResultItemList(comparableResults);

      ResultSet resultSet = new ResultSet();
      resultSet.items = results.toArray(new ResultItem[results.size()]);
      // The count is the number of merged items. The item order is unspecified because the items
      // come from hash sets.
      resultSet.totalMatchedObjectCount = results.size();

      return resultSet;
   }

   private Collection<ComparableResultItem> toComparableResultItemList(
      Set<ResultItem> newResults) {
      Collection<ComparableResultItem> results = new HashSet<ComparableResultItem>();

      if (newResults != null) {
         for (ResultItem item : newResults) {
            ComparableResultItem comparable = new ComparableResultItem(item);
            results.add(comparable);
         }
      }

      return results;
   }

   private Collection<ComparableResultItem> toComparableResultItemList(
      ResultSet resultSet) {
      Collection<ComparableResultItem> results = new HashSet<ComparableResultItem>();

      if (resultSet != null && resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            ComparableResultItem comparable = new ComparableResultItem(item);
            results.add(comparable);
         }
      }

      return results;
   }

   private Collection<ResultItem> toResultItemList(
      Collection<ComparableResultItem> comparableResults) {
      Collection<ResultItem> results = new HashSet<ResultItem>();
      if (comparableResults != null) {
         for (ComparableResultItem item : comparableResults) {
            results.add(item.getResultItem());
         }
      }

      return results;
   }
}
