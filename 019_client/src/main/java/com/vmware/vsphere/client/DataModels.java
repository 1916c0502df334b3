package com.vmware.vsphere.client;

/**
 * Model names that are used as adapter-names and as part of keys and paths of
 * data objects obtained through using an adapter
 */
public class DataModels {
   /**
      * When the adapters act as DataProviders for ObjectReferences, the
      * ObjectReference#key is pre-fixed by the adapter name (which reflects the
      * type of the managed entity) to make sure the key is unique and for easier
      * matching of accepted reference types. For example a transfer source entity
      * (content library or library item) uses the TransferSourceDataAdapter to
      * pull data (title) from the ObjectReference. The key of the
      * ObjectReference is prefixed with "com.vmware.vsphere.client.TransferSource".
      * The separator is needed to separate the model name and the key while parsing
      * the ObjectReference key.
      */
   public static final String MODEL_SEPARATOR = "/";
}
