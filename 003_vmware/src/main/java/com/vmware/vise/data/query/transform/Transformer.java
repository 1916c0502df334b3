package com.vmware.vise.data.query.transform;

/**
 * Transforms one object into another (often a changed copy of the input).
 */
public interface Transformer<I, O> {

   Result<O> transform(I input);

   /**
    * The output of a transformation, whether it differs from the input, and the error met.
    */
   class Result<T> {
      private final T _data;
      private final boolean _transformed;
      private final TransformationException _error;

      /** An untransformed result without error. */
      public Result(T data) {
         this(data, false, null);
      }

      public Result(T data, boolean transformed) {
         this(data, transformed, null);
      }

      public Result(T data, boolean transformed, TransformationException error) {
         _data = data;
         _transformed = transformed;
         _error = error;
      }

      public T getData() {
         return _data;
      }

      public boolean isTransformed() {
         return _transformed;
      }

      public TransformationException getError() {
         return _error;
      }
   }
}
