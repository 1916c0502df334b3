package com.vmware.h5.sdk.plugin.migration.factory;

/** Exception when no factory is found for given DataModel**/
public class ModelFactoryNotFoundException extends Exception {
 public ModelFactoryNotFoundException(String message) {
    super(message);
 }

 /**
  * Used when creating a factory fails, so that the original failure is kept as the cause.
  */
 public ModelFactoryNotFoundException(String message, Throwable ex) {
   super(message, ex);
 }
}
