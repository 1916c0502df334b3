package com.vmware.vise.data.query.transform;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for the transform package.
 */
public final class TransformUtil {
   private static final Log _logger = LogFactory.getLog(TransformUtil.class);

   private TransformUtil() {
   }

   /**
    * Executes the provided transformers (in the provided order) for input data
    * obj. Each invocation is wrapped in {@code try-catch} block to avoid
    * possible unchecked exceptions (especially {@link RuntimeException}).
    * </p>
    * Returns the result for this chain of transformations: represents the
    * transformed data + a boolean flag that indicates whether the transformers
    * modified it and a composite exception for all errors reported or thrown.
    * If a transformer throws, the data passed on to the next transformer and
    * the transformed flag are reset to {@code null} and {@code false}.
    */
   public static <T> Transformer.Result<T> executeTransformers(
      Collection<Transformer<T, T>> transformers,
      T obj)
   {
      // With no transformers, the input comes back untransformed and without error.
      Transformer.Result<T> transformResult = new Transformer.Result<T>(obj);

      for (Transformer<T, T> transformer : transformers) {
         TransformationException error = null;
         Transformer.Result<T> currentResult = null;

         boolean isTransformed = false;
         try {
            currentResult = transformer.transform(transformResult.getData());
            // The flag is sticky across successful steps: once any earlier transformer modified
            // the data, it stays true.
            isTransformed = transformResult.isTransformed()
                  || currentResult.isTransformed();
            error = getCompositeError(transformResult.getError(),
                  currentResult.getError());
         } catch (Exception e) {
            // Errors accumulate across the whole chain. Later transformers still run, but they
            // receive null data.
            error = getCompositeError(transformResult.getError(), e);

            String message = String.format("Invalid transformation for: %1$s", transformer.getClass().getName());
            _logger.error(message, e);
         }

         T resultData = (currentResult == null) ? null : currentResult.getData();
         transformResult = new Transformer.Result<T>(resultData, isTransformed, error);
      }
      return transformResult;
   }

   /**
    * Returns null when both are null. A single error is returned as-is if it is already a
    * TransformationException, otherwise wrapped. Two errors become a new exception whose message
    * joins both, e.g. "a" and "b" give "a;b", without keeping either as a cause.
    */
   public static TransformationException getCompositeError(
      Exception first,
      Exception second)
   {
      if (first == null) {
         return newTransformationException(second);
      } else if (second == null) {
         return newTransformationException(first);
      }

      final char MSG_SEPARATOR = ';';

      // create composite message
      StringBuilder errorMessage = new StringBuilder();
      errorMessage
      .append(first.getMessage())
      .append(MSG_SEPARATOR)
      .append(second.getMessage());

      TransformationException error = new TransformationException(
            errorMessage.toString());

      return error;
   }

   private static TransformationException newTransformationException(Exception exception) {
      if (exception == null) {
         return null;
      } else if (exception instanceof TransformationException) {
         return (TransformationException)exception;
      } else {
         return new TransformationException(exception);
      }
   }
}
