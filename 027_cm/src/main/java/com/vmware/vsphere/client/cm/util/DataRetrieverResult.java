/*
 * Holds one query result: a collection of items, an optional exception, and the item class needed
 * to build typed arrays. applySetOperation folds several results with AND, OR or EXCEPT and
 * decides which errors survive. sort, slice and getResult first replace a collection that is not a
 * List with an ArrayList copy, so they can work on it in order.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.query.Conjoiner;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for the result of queries against ServiceData. Optionally contains an exception, if its
 * lookup or intersection queue resulted in an error. The Type of the Result is abstracted over,
 * to easily support various data retrieval methods.
 */
public class DataRetrieverResult<T> {
   private Collection<T> _result;
   private Exception _exception;
   /**
    * Needed by getResult to create a typed array, since T is erased at run time.
    */
   private Class<?> _resultType;

   private static final Collection<InternalServerInfo> EMPTY_SERVER_COLLECTION = Collections.emptyList();
   private static final Collection<InternalServiceInfo> EMPTY_SERVICE_COLLECTION = Collections.emptyList();

   private static final Log _logger = LogFactory.getLog(DataRetrieverResult.class);

   public static final DataRetrieverResult<InternalServiceInfo> EMPTY_SERVICE_RESULT =
         new DataRetrieverResult<InternalServiceInfo>(EMPTY_SERVICE_COLLECTION,
               null, InternalServiceInfo.class);

   public static final DataRetrieverResult<InternalServerInfo> EMPTY_SERVER_RESULT =
         new DataRetrieverResult<InternalServerInfo>(EMPTY_SERVER_COLLECTION,
               null, InternalServerInfo.class);

   public DataRetrieverResult(Collection<T> result, Exception exception, Class<?> resultType) {
      _result = result;
      _exception = exception;
      _resultType = resultType;
   }

   @SuppressWarnings("unchecked")
   public T[] getResult() {
      makeResultList();
      T[] buffer = (T[]) Array.newInstance(_resultType, _result.size());
      return _result.toArray(buffer);
   }

   public Exception getException() {
      return _exception;
   }

   @SafeVarargs
   @SuppressWarnings("unchecked")
   public static <T> DataRetrieverResult<T> applySetOperation(Conjoiner conjoiner,
         DataRetrieverResult<T>... dataRetrieverResults) {
      int inputArrayCount = dataRetrieverResults.length;
      assert inputArrayCount > 0;

      Class<?> resultType = dataRetrieverResults[0]._resultType;
      Collection<T> accumulator = dataRetrieverResults[0]._result;

      for (int i = 1; i < inputArrayCount; i++) {

         Collection<T> tempRes = dataRetrieverResults[i]._result;
         // The collections4 helpers count duplicates: union keeps the larger count of an item,
         // intersection the smaller, and subtract removes one occurrence per match. An unlisted
         // conjoiner leaves the accumulator unchanged.
         switch (conjoiner) {
            case AND:
               accumulator = CollectionUtils.intersection(accumulator, tempRes);
               break;

            case OR:
               accumulator = CollectionUtils.union(accumulator, tempRes);
               break;

            case EXCEPT:
               accumulator = CollectionUtils.subtract(accumulator, tempRes);
               break;
            default:
               break;
         }
      }

      List<Exception> errors = new ArrayList<>();
      // In case all units return errors - return them all. Only log warnings in case
      // the union of the results contains data.
      if (CollectionUtils.isEmpty(accumulator)) {
         // Composite exceptions are flattened one level, so their nested errors are collected one
         // by one.
         for (int i = 0; i < inputArrayCount; i++) {
            Exception e = dataRetrieverResults[i]._exception;
            if (e != null) {
               if (e instanceof CompositeException) {
                  for (Exception nested : ((CompositeException) e).getExceptions()) {
                     errors.add(nested);
                  }
               } else {
                  errors.add(e);
               }
            }
         }
      } else {
         for (int i = 0; i < inputArrayCount; i++) {
            Exception e = dataRetrieverResults[i]._exception;
            if (e != null) {
               _logger.warn("Received partial result, igoring error", e);
            }
         }
      }

      // No error, a single error, or a composite of all collected errors.
      Exception e;
      if (errors.size() == 0) {
         e = null;
      } else if (errors.size() == 1) {
         e = errors.get(0);
      } else {
         e = new CompositeException(errors);
      }

      return new DataRetrieverResult<>(accumulator, e, resultType);
   }

   /**
    * Sorts in place; a collection that was not a List is first replaced by an ArrayList, which
    * then holds the sorted order.
    */
   public void sort(Comparator<T> comparator) {
      makeResultList();
      Collections.sort((List<T>) _result, comparator);
   }

   /**
    * begin is inclusive and end exclusive; subList is a view of this result's list, so the slice
    * shares its items, and the exception carries over.
    */
   public DataRetrieverResult<T> slice(int begin, int end) {
      makeResultList();
      List<T> orderedResult = (List<T>) _result; // assured by makeResultList()
      List<T> slicedResult = orderedResult.subList(begin, end);
      return new DataRetrieverResult<>(slicedResult, _exception, _resultType);
   }

   /**
    * Gives the stored collection as it is, without copying or converting it to a List.
    */
   Collection<T> getResultCollection() {
      return _result;
   }

   /**
    * Copies a non-List collection into an ArrayList in its iteration order; a List is left as it
    * is.
    */
   private void makeResultList() {
      if (!(_result instanceof List)) {
         _result = new ArrayList<>(_result);
      }
   }
}
