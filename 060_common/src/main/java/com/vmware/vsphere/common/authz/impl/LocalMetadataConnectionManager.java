/*
 * Builds an in-process metadata service from local files instead of a remote endpoint. The
 * constructor loads metamodel files and privilege files into two separate data sources, wraps each
 * as an ApiInterface, serves both through one LocalProvider, and registers that provider for the
 * metamodel and privilege Component types. A single ApiMetadata thus answers both kinds of query.
 * All loading happens in the constructor, so getMetadataProvider just returns the result and close
 * has nothing to release.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.internal.metadata.service.HttpProtocolConnectionProvider;
import com.vmware.vapi.internal.metadata.service.metamodel.ComponentProviderImpl;
import com.vmware.vapi.internal.metadata.service.metamodel.DataSourceManagerImpl;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ConnectionManagerFactory;
import com.vmware.vapi.metadata.impl.ApiMetadataFactory;
import com.vmware.vapi.metadata.metamodel.Component;
import com.vmware.vapi.metadata.metamodel.ComponentApiInterface;
import com.vmware.vapi.metadata.service.DataSourceManager;
import com.vmware.vapi.metadata.service.MetadataServiceException;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.MetadataConnectionManager;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalMetadataConnectionManager implements MetadataConnectionManager {

   private static final Logger logger = LoggerFactory.getLogger(
         LocalMetadataConnectionManager.class);
   private final ApiMetadata apiMetadata;

   public LocalMetadataConnectionManager(List<String> metamodelFilePaths,
         List<String> privilegeFilePaths) {
      // Both lists must be non-null and free of null entries, or commons-lang throws
      // IllegalArgumentException before any file is read; an empty list is accepted and simply
      // loads nothing of that kind.
      Validate.noNullElements(metamodelFilePaths);
      Validate.noNullElements(privilegeFilePaths);

      // One message factory is shared by both data sources. The bundle is looked up outside the
      // try, so a missing bundle surfaces as MissingResourceException, not ConfigurationException.
      final MessageFactory messageFactory = new MessageFactory(
            ResourceBundle.getBundle("metadataservice"));

      try {
         final ApiInterface metamodelIface = buildMetamodelApiInterface(
               metamodelFilePaths, messageFactory);
         final ApiInterface privilegeIface = buildPrivilegeApiInterface(
               privilegeFilePaths, messageFactory);

         // Both interfaces go into one provider, so either Component type registered below reaches
         // the same loaded data.
         final LocalProvider metadataApiProvider =
               new LocalProvider("Local-metadata-provider",
                                 Arrays.asList(metamodelIface, privilegeIface), false);

         final ConnectionManagerFactory connManagerFactory = new ConnectionManagerFactory();
         connManagerFactory.registerMetadataProvider(Component.class, metadataApiProvider);
         connManagerFactory.registerMetadataProvider(
               com.vmware.vapi.metadata.privilege.Component.class, metadataApiProvider);

         apiMetadata = new ApiMetadataFactory().getApiMetadata(
               connManagerFactory.createConnectionManager());
      } catch (MetadataServiceException ex) {
         // Only MetadataServiceException is wrapped here; other runtime exceptions from loading
         // pass through unchanged.
         throw new ConfigurationException("Failed to setup local metadata service", ex);
      }
   }

   private ApiInterface buildMetamodelApiInterface(
         final List<String> metamodelFilePaths,
         final MessageFactory messageFactory) {
      // Loading metamodel files
      final DataSourceManagerImpl metamodelDataSource =
            new DataSourceManagerImpl(
                  messageFactory, new HttpProtocolConnectionProvider());
      loadMetadataFiles(metamodelFilePaths, metamodelDataSource);

      return new ComponentApiInterface(new ComponentProviderImpl(metamodelDataSource));
   }

   /**
    * Works against the DataSourceManager interface, so one loop fills both the metamodel and the
    * privilege data source, adding files in list order.
    */
   private void loadMetadataFiles(
         List<String> metadataFilePaths,
         DataSourceManager dataSourceManager) {
      for (final String filePath : metadataFilePaths) {
         if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Loading file ").append(filePath).toString());
         }
         // The file path serves as the identifier given to add and as both spec arguments.
         final DataSourceManager.DataSourceSpec dsSpec =
               new DataSourceManager.DataSourceSpec(
                     filePath, filePath);
         dataSourceManager.add(filePath, dsSpec);
      }
   }

   /**
    * Mirrors the metamodel builder but uses the authorization package's data source and component
    * provider, whose names clash with the metamodel ones and so are fully qualified.
    */
   private ApiInterface buildPrivilegeApiInterface(
         final List<String> privilegeFilePaths,
         final MessageFactory messageFactory) {

      final com.vmware.vapi.internal.metadata.service.authorization.DataSourceManagerImpl
         privilegeDataSource =
            new com.vmware.vapi.internal.metadata.service.authorization
            .DataSourceManagerImpl(
                  messageFactory, new HttpProtocolConnectionProvider());
      loadMetadataFiles(privilegeFilePaths, privilegeDataSource);

      return new com.vmware.vapi.metadata.privilege.ComponentApiInterface(
            new com.vmware.vapi.internal.metadata.service
            .authorization.ComponentProviderImpl(privilegeDataSource));
   }

   @Override
   public ApiMetadata getMetadataProvider() {
      return apiMetadata;
   }

   /**
    * Everything lives in memory within this object, so there is no connection to release.
    */
   @Override
   public void close() {
      // No need to close local resources
   }
}
