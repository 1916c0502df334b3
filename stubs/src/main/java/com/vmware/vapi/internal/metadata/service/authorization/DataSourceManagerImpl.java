// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.metadata.service.authorization;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.internal.metadata.service.FileDataSources;
import com.vmware.vapi.internal.metadata.service.HttpProtocolConnectionProvider;

/** The metadata source files of a local metadata service, by id. */
public class DataSourceManagerImpl extends FileDataSources {

   public DataSourceManagerImpl(MessageFactory messageFactory, HttpProtocolConnectionProvider connectionProvider) {
      super(messageFactory);
   }
}
