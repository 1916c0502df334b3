package com.vmware.vsphere.client.hostprofile;

import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Priority queue with a maximum bound.
 */
public class BoundedPriorityQueue<T> {
   private static final String ERROR_NULL_QUEUE_COMPARATOR = "error.nullQueueComparator";
   private static final String ERROR_NEGATIVE_QUEUE_BOUND = "error.negativeQueueBound";
   /**
    * Maximum number of elements kept; never negative, and 0 means every offered element is
    * dropped.
    */
   private int _bound;
   /**
    * The head is the element the comparator orders first, so it is the one evicted when the bound
    * is exceeded.
    */
   private PriorityQueue<T> _queue;

   /**
    * Create a new BoundedPriorityQueue.
    * @param bound maximum number of elements in the queue.
    * 0 is a valid bound, which means that all added elements will be dropped.
    * @param comparator element comparator, which defines the type of the queue - min-priority queue,
    * max-priority queue and so on.
    */
   public BoundedPriorityQueue(int bound, Comparator<T> comparator) {
      if (bound < 0) {
         String error = I18nUtil.getLocalizedString(ERROR_NEGATIVE_QUEUE_BOUND);
         throw new IllegalArgumentException(error);
      }
      if (comparator == null) {
         String error = I18nUtil.getLocalizedString(ERROR_NULL_QUEUE_COMPARATOR);
         throw new IllegalArgumentException(error);
      }

      _bound = bound;
      // PriorityQueue rejects an initial capacity below 1
      _queue = new PriorityQueue<T>(Math.max(bound, 1), comparator);
   }

   /**
    * Adds an element to the queue. The head element is removed from the queue if the max bound is exceeded.
    * The added element will be dropped if it is lower than the current minimum.
    * @param element element to add
    * @return the removed element, if any
    */
   public T offer(T element) {
      // PriorityQueue rejects null elements with a NullPointerException, so offering null fails
      // here.
      if (_queue.offer(element)) {
         // Each offer adds one and removes at most one, so size never goes above _bound + 1. With
         // bound 2 holding 5 and 7 under natural order, offering 3 returns 3 and offering 9
         // returns 5.
         if (_queue.size() > _bound) {
            return _queue.remove();
         }
      }

      return null;
   }

   /**
    * Removes all elements of the queue and stores them sorted into the provided array starting with
    * the first element. Sorting is performed based on the comparator.
    * If the array is not big enough to accommodate all elements in the queue, a new and bigger array is allocated.
    * Returns the array. If the provided array is not big enough, the returned array will be different.
    * If the provided array is null, then all elements will be only removed from the queue, but will
    * not be returned.
    */
   @SuppressWarnings("unchecked")
   public T[] pollAll(T[] result) {
      if (result == null) {
         _queue.clear();
         return null;
      }

      // Array.newInstance keeps the caller's runtime component type, so the unchecked cast to T[]
      // holds.
      if (result.length < _queue.size()) {
         result = (T[])Array.newInstance(result.getClass().getComponentType(), _queue.size());
      }

      // Filled from the last index down, so the head removed first ends up last and index 0 gets
      // the element ordered last. Slots past the queue size keep their old contents. The queue is
      // empty afterwards.
      for (int idx = _queue.size() - 1; idx >= 0; idx--) {
         result[idx] = _queue.remove();
      }

      return result;
   }
}
