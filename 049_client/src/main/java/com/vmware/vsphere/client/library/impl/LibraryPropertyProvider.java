/*
 * Serves content library properties for vSphere objects. It answers a delete-privilege check on
 * one library and returns lists of libraries that sit on the same server as a given virtual
 * machine, vApp or folder. The list methods build queries through the QueryService, which the
 * constructor gets from the factory. They filter LibraryModel entries by type, server guid and, in
 * one case, the published flag. They then copy each ResourceItem's selected values into a new
 * LibraryModel or SubscribedLibraryData. The privilege check combines the data service's
 * grantedPrivileges with the library type read through the DataFetchCommand.
 */
package com.vmware.vsphere.client.library.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.library.data.SubscribedLibraryData;
import com.vmware.vsphere.client.library.model.LibraryDataModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Property provider for content library related properties.
 */
public class LibraryPropertyProvider implements PropertyProviderBean {
   /**
    * Privilege names looked for in the library's grantedPrivileges. Which one applies depends on
    * whether the library is local.
    */
   private static final String CONTENTLIBRARY_DELETELOCALLIBRARY = "ContentLibrary.DeleteLocalLibrary";
   private static final String CONTENTLIBRARY_DELETESUBSCRIBEDLIBRARY = "ContentLibrary.DeleteSubscribedLibrary";
   /**
    * Query model and property paths. Each select in this class must name the same keys that the
    * copy code later passes to ResourceItem.get, or the copied value comes back without the data.
    */
   private static final String LIBRARY_MODEL = "com.vmware.content.LibraryModel";
   private static final String LIBRARY_TYPE_PROP = "com.vmware.content.LibraryModel/type";
   private static final String LIBRARY_SERVERGUID_PROP = "com.vmware.content.LibraryModel/serverGuid";
   private static final String LIBRARY_SERVERGUID_PROP2 = "serverGuid";
   private static final String LIBRARY_ISPUBLISHED_PROP = "com.vmware.content.LibraryModel/publishInfo/published";
   private static final String NAME_PROP = "name";
   private static final String DESCRIPTION_PROP = "description";
   private static final String CREATION_TIME_PROP = "creationTime";
   private static final String LAST_MODIFIED_TIME_PROP = "lastModifiedTime";
   private static final String TYPE_PROP = "type";
   private static final String SUBSCRIPTION_URL_PROP = "com.vmware.content.LibraryModel/subscriptionInfo/subscriptionUrl";
   private static final String SOURCE_LIB_PROP = "subscriptionInfo/sourceInfo/sourceLibrary";
   private static final String STORAGE_BACKINGS = "com.vmware.content.LibraryModel/storageBackings";
   /**
    * The formatted form of the sync time is selected, so the value is read back and stored as a
    * String rather than a Calendar.
    */
   private static final String SYNC_TIME_FORMATED_PROP = "lastSyncTime.@formatted";

   private final DataFetchCommand _dataFetchCommand;
   private final DataService _dataService;
   /**
    * Assigned once in the constructor and shared by every query method.
    */
   private QueryService _queryService;

   public LibraryPropertyProvider(
         DataFetchCommand dataFetchCommand,
         DataService dataService,
         QueryServiceFactory queryServiceFactory) {

      Validate.notNull(dataFetchCommand, "dataFetchCommand is null");
      Validate.notNull(dataService, "dataService is null");

      // _dataFetchCommand fetches the library data models
      _dataFetchCommand = dataFetchCommand;

      // dataService is queried for the granted privileges of a library
      _dataService = dataService;

      // queryService will help us get resources from the live system.
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Always reports the parent VC as compatible for import.
    *
    * @param libraryUri
    *           the library uri
    * @return if this is an importable folder
    */
   @type("com.vmware.content.Library")
   public Boolean getIsParentVCCompatibleForImport(URI libraryUri)
         throws Exception {
      // The URI is not consulted, so every library reports true.
      return true;
   }

   /**
    * Determines if the current user has delete privileges on the library.
    *
    * @param libraryUri
    * @return whether the library may be deleted
    */
   @type("com.vmware.content.Library")
   public Boolean getHasDeletePrivileges(URI libraryUri) throws Exception {
      Validate.notNull(libraryUri, "libraryUri is null.");

      // Privileges come from the data service, while the library type comes from the
      // DataFetchCommand. Both are read for the same URI.
      String[] grantedPrivileges =
         (String[]) QueryUtil.getProperty(
            _dataService, libraryUri, "grantedPrivileges");
      // A fixed-size list view over the returned array, used only for contains checks.
      List<String> privilegesList = Arrays.asList(grantedPrivileges);

      // use the DataFetchCommand to get the up-to-date library
      // data.
      Collection<LibraryDataModel> libraryData =
         _dataFetchCommand.execute(LibraryDataModel.class, libraryUri);

      // Only the first fetched library is examined. When the fetch returns null or nothing,
      // control falls through to the final return.
      if (libraryData != null
         && libraryData.size() > 0 && privilegesList != null) {
         LibraryDataModel library = libraryData.iterator().next();

         // The type is compared as text against the enum's string form. For example, a LOCAL
         // library with privileges {ContentLibrary.DeleteLocalLibrary} yields true, while a
         // SUBSCRIBED library with that same set yields false. Any type other than LOCAL is
         // checked against the subscribed-library privilege.
         if (LibraryModel.LibraryType.LOCAL.toString().equals(library.type)) {
            return privilegesList.contains(CONTENTLIBRARY_DELETELOCALLIBRARY);
         } else {
            return privilegesList.contains(CONTENTLIBRARY_DELETESUBSCRIBEDLIBRARY);
         }
      }

      // No library data found, so deletion is reported as allowed.
      return true;
   }

   /**
    * Returns the list of content libraries available for deployment targets.
    * Libraries should be with the same VC Guid.
    *
    * @param objRef
    *           Reference via which information about libraries will be
    *           retrieved.
    * @return Collection of library data objects.
    */
   @type("VirtualApp, VirtualMachine, Folder")
   public Collection<LibraryModel> getTargetLibraries(ManagedObjectReference objRef) {
      // Both predicates are joined with AND. Only LOCAL libraries whose server guid equals
      // objRef's qualify, so libraries of other servers are excluded. The selected name,
      // description and creation time are exactly what getLibraryObjectsFromResult reads.
      ResultSet librariesResult =
            _queryService
                  .select("@modelKey", NAME_PROP, DESCRIPTION_PROP, CREATION_TIME_PROP)
                  .from(LIBRARY_MODEL)
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(
                              LIBRARY_TYPE_PROP,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              LibraryModel.LibraryType.LOCAL),
                        new PropertyPredicate(
                              LIBRARY_SERVERGUID_PROP,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              objRef.getServerGuid()))
                  .fetch();
      return getLibraryObjectsFromResult(librariesResult.getItems());
   }

   /**
    * Returns the list of local and unpublished content libraries available for
    * deployment targets. Libraries should be with the same VC Guid.
    *
    * @param objRef
    *           Reference via which information about libraries will be
    *           retrieved.
    * @return Collection of library data objects.
    */
   @type("VirtualMachine, Folder")
   @PropertyProvider("VirtualMachine/localUnpublishedTargetLibraries")
   public Collection<LibraryModel> getLocalUnpublishedTargetLibraries(
         ManagedObjectReference objRef) {
      // Same query as getTargetLibraries with a third AND condition that publishInfo/published is
      // false. Here the predicates are passed as a list instead of as separate arguments.
      ResultSet librariesResult =
            _queryService
                  .select("@modelKey", NAME_PROP, DESCRIPTION_PROP,
                        CREATION_TIME_PROP)
                  .from(LIBRARY_MODEL)
                  .where(
                        LogicalOperator.AND,
                        Arrays.asList(
                              new PropertyPredicate(
                                    LIBRARY_TYPE_PROP,
                                    PropertyPredicate.ComparisonOperator.EQUAL,
                                    LibraryModel.LibraryType.LOCAL),
                              new PropertyPredicate(
                                    LIBRARY_SERVERGUID_PROP,
                                    PropertyPredicate.ComparisonOperator.EQUAL,
                                    objRef.getServerGuid()),
                              new PropertyPredicate(
                                    LIBRARY_ISPUBLISHED_PROP,
                                    PropertyPredicate.ComparisonOperator.EQUAL,
                                    false)))
                  .fetch();
      return getLibraryObjectsFromResult(librariesResult.getItems());
   }

   /**
    * Returns the subscribed libraries of the VC the given object belongs to.
    *
    * @param objRef
    *           Reference whose server guid identifies the VC.
    * @return Collection of subscribed library data objects.
    */
   @type("Folder")
   public Collection<SubscribedLibraryData> getSubscribedLibraries(
         ManagedObjectReference objRef) {

      // Selects the extra subscription and storage values that
      // getLibraryObjectsForSubscribedLibFromResult copies into SubscribedLibraryData. It keeps
      // only SUBSCRIBED libraries on objRef's server.
      ResultSet librariesResult =
            _queryService
                  .select("@modelKey", NAME_PROP, DESCRIPTION_PROP,
                        SYNC_TIME_FORMATED_PROP, SUBSCRIPTION_URL_PROP,
                        SOURCE_LIB_PROP, STORAGE_BACKINGS)
                  .from(LIBRARY_MODEL)
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(
                              LIBRARY_TYPE_PROP,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              LibraryModel.LibraryType.SUBSCRIBED),
                              new PropertyPredicate(
                                    LIBRARY_SERVERGUID_PROP,
                                    PropertyPredicate.ComparisonOperator.EQUAL,
                                    objRef.getServerGuid()))
                  .fetch();
      return getLibraryObjectsForSubscribedLibFromResult(librariesResult
            .getItems());
   }

   /**
    * Returns The list of content libraries for the given VC identified by its
    * guid.
    *
    * @param objRef
    *           Reference whose server guid identifies the VC.
    * @return Collection of library data objects.
    */
   @type("Folder")
   public Collection<LibraryModel> getAllContentLibraries(
         ManagedObjectReference objRef) {

      // There is no type predicate, so local and subscribed libraries of the server are both
      // returned. Last-modified time and type are selected instead of description and creation
      // time.
      ResultSet librariesResult =
            _queryService
                  .select("@modelKey", NAME_PROP, LAST_MODIFIED_TIME_PROP,
                        TYPE_PROP)
                  .from(LIBRARY_MODEL)
                  .where(
                        new PropertyPredicate(
                              LIBRARY_SERVERGUID_PROP,
                              PropertyPredicate.ComparisonOperator.EQUAL,
                              objRef.getServerGuid()))
                  .fetch();

      // Mapped inline rather than through getLibraryObjectsFromResult, because the selected
      // properties differ. Description and creation time stay unset on these models.
      Collection<LibraryModel> libraries = new ArrayList<>();
      for (ResourceItem libraryItem : librariesResult.getItems()) {
         LibraryModel libraryModel = new LibraryModel();
         libraryModel.setId(libraryItem.getKey().toString());
         libraryModel.setName((String) libraryItem.get(NAME_PROP));
         libraryModel
               .setLastModifiedTime((Calendar) libraryItem.get(LAST_MODIFIED_TIME_PROP));
         // The type value is cast straight to the LibraryType enum.
         libraryModel.setType((LibraryModel.LibraryType) libraryItem.get(TYPE_PROP));
         libraries.add(libraryModel);
      }

      return libraries;
   }

   /**
    * Builds one LibraryModel per item in query order. The id is the string form of the item's key.
    * An empty item list gives an empty collection. Only the four properties selected by
    * getTargetLibraries and getLocalUnpublishedTargetLibraries are copied.
    */
   private Collection<LibraryModel> getLibraryObjectsFromResult(List<ResourceItem> libraryItems) {
      Collection<LibraryModel> libraryModels = new ArrayList<>();

      for (ResourceItem libraryItem : libraryItems) {
         LibraryModel libraryModel = new LibraryModel();
         libraryModel.setId(libraryItem.getKey().toString());
         libraryModel.setName((String) libraryItem.get(NAME_PROP));
         libraryModel.setDescription((String) libraryItem.get(DESCRIPTION_PROP));
         libraryModel
               .setCreationTime((Calendar) libraryItem.get(CREATION_TIME_PROP));
         libraryModels.add(libraryModel);
      }

      return libraryModels;
   }

   // get the values repackaging them in SubscribedLibraryData model
   private Collection<SubscribedLibraryData> getLibraryObjectsForSubscribedLibFromResult(
         List<ResourceItem> libraryItems) {
      Collection<SubscribedLibraryData> librariesData = new ArrayList<>();

      // One SubscribedLibraryData per item. Its icon class keeps the default set by its field
      // initializer.
      for (ResourceItem libraryItem : libraryItems) {
         SubscribedLibraryData libraryData = new SubscribedLibraryData();
         libraryData.id = libraryItem.getKey().toString();
         libraryData.name = (String) libraryItem.get(NAME_PROP);
         libraryData.description = (String) libraryItem.get(DESCRIPTION_PROP);
         libraryData.lastSyncTime =
               (String) libraryItem.get(SYNC_TIME_FORMATED_PROP);
         // Unchecked cast of the raw value to a list of StorageBacking.
         libraryData.storageBackings =
               (List<StorageBacking>) libraryItem.get(STORAGE_BACKINGS);
         // Read with the same short key that getSubscribedLibraries selects, so the value lines up
         // with the query.
         libraryData.sourceLibrary = 
               (URI) libraryItem.get(SOURCE_LIB_PROP); 
         libraryData.subscriptionUrl =
               (URI) libraryItem.get(SUBSCRIPTION_URL_PROP);
         librariesData.add(libraryData);
      }

      return librariesData;
   }
}
