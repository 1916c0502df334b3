/*
 * Builds a data service extension registry from newly created metadata service and object model
 * provider registries, with the latter reached through a subtype resolver. It can also hand the
 * result to QueryUtil.
 */
package com.vmware.vise.data.query.internal;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;

public class DataServiceExtensionRegistryFactory {

   /**
    * The no-argument form always passes true, so every call also hands the new registry to
    * QueryUtil.
    */
   public static DataServiceExtensionRegistry createDataServiceExtensionRegistry() {
      DataServiceExtensionRegistry dsRegistry = createDataServiceExtensionRegistry(true);
      return dsRegistry;
   }

   public static DataServiceExtensionRegistry createDataServiceExtensionRegistry(
         boolean registerIntoQueryUtil) {

      // Each call creates its own registries, so no instances are shared between returned
      // registries.
      MetadataServiceRegistryInternal mdsRegistry = new MetadataServiceRegistryImpl();
      ObjectModelProviderRegistryInternal ompRegistry = new ObjectModelProviderRegistryImpl();

      SubTypeResolver subTypeResolver = new SubTypeResolver(ompRegistry);

      DataServiceExtensionRegistryInternal dsRegistry =
            new DataServiceExtensionRegistryImpl(mdsRegistry, subTypeResolver);

      // Pass false to get a standalone registry without handing it to QueryUtil.
      if (registerIntoQueryUtil) {
         QueryUtil.setDataServiceExtensionRegistry(dsRegistry);
      }

      return dsRegistry;
   }

}
