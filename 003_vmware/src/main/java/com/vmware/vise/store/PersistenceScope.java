package com.vmware.vise.store;

/**
 * Where persisted data is kept.
 */
public enum PersistenceScope {
   /** The client's own store. */
   DEFAULT
}
