/*
 * Wraps one registered data provider adapter, so the registry can key each adapter's type list by
 * it.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataProviderAdapter;

/**
 * A registered data adapter.
 */
public final class DataAdapterInfo {
   /**
    * The registry reuses one instance per adapter object, and the default identity equality makes
    * it a map key.
    */
   public final DataProviderAdapter adapter;

   DataAdapterInfo(DataProviderAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public String toString() {
      return adapter.getClass().getName();
   }
}
