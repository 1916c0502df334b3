/*
 * Builds a data fetch command bound to the given data service; the private constructor leaves only
 * this static method.
 */
package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.DataService;

/**
 * Creates {@link DataFetchCommand}s.
 */
public final class DataFetchCommandFactory {

   private DataFetchCommandFactory() {
   }

   public static DataFetchCommand getDataFetchCommand(DataService dataService) {
      return new DataFetchCommand(dataService);
   }
}
