package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.AboutInfo;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.provider.Provider;
import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.sms.storage.StorageContainerResult;
import com.vmware.vim.binding.sms.storage.StorageContainerSpec;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vsphere.client.sms.CertificateDetailsInfo;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.SmsServiceUnableToConnectException;
import com.vmware.vsphere.client.sms.StorageContainerInfo;
import com.vmware.vsphere.client.sms.StorageProviderInfo;
import com.vmware.vsphere.client.sms.StorageProviderSystemInfo;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the executable bean for the Property Provider.
 *
 */
public class SmsPropertyProvider implements PropertyProviderBean {

   /**
    * Types used in constraints
    */
   public static final String DATASTORE_TYPE                 = "Datastore";
   public static final String DATACENTER_TYPE                = "Datacenter";

   /**
    * Relations used in constraints
    */
   public static final String DATACENTER_RELATION            = "dc";
   public static final String DATASTORE_RELATION             = "datastore";

   /**
    * Properties of Datastore
    */
   public static final String DATASTORE_TYPE_PROPERTY        = "summary.type";
   public static final String DATASTORE_INFO_PROPERTY        = "info";
   public static final String DATASTORE_HOST_PROPERTY        = "hostMount";

   /**
    * Type of Datastore is Vvol
    */
   public static final String DATASTORE_TYPE_VVOL            = "VVOL";

   // Logger for this class
   private static final Log _logger = LogFactory.getLog(SmsPropertyProvider.class);

   // SMS service factory
   private final SmsServiceFactory _smsServiceFactory;

   // Data Service
   private final DataService _dataService;

   /**
    * Constructor for SmsPropertyProvider that takes SMS service factory.
    *
    * @param smsServiceFactory
    * @param dataService
    */

   public SmsPropertyProvider(SmsServiceFactory smsServiceFactory, DataService dataService) {
      _smsServiceFactory = smsServiceFactory;
      _dataService = dataService;
   }

   /**
    * This is entry point of property provider. Be called by framework to get
    * about info of corresponding storage management service
    *
    * @param rootVcFolder vc root folder moref
    */
   @type("Folder")
   public AboutInfo getSmsAboutInfo(ManagedObjectReference rootVcFolder)
                                                         throws Exception {
      // future.get() blocks until the SMS call completes. Only ExecutionException is logged and
      // converted through SmsUtil.handleSmsError. Other exceptions pass through unchanged.
      try {
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder
               .getServerGuid(), _smsServiceFactory);
         BlockingFuture<AboutInfo> future = new BlockingFuture<AboutInfo>();
         smsService.getServiceInstace().queryAboutInfo(future);
         return future.get();
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve SmsAboutInfo: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * This is entry point of property provider. Be called by framework to get
    * all the storage management service providers registered
    *
    * @param rootVcFolder vc root folder moref
    */
   @type("Folder")
   public StorageProviderInfo[] getStorageProviders(
         ManagedObjectReference rootVcFolder) throws Exception {
      try {

         // Without providers the caller gets an empty array, never null.
         StorageProviderInfo[] result = new StorageProviderInfo[0];

         SmsService smsService = SmsSessionUtil.getService(rootVcFolder
               .getServerGuid(), _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
         storageManager.queryProvider(future);
         ManagedObjectReference[] providers = future.get();

         if (providers != null && providers.length > 0) {
            result = new StorageProviderInfo[providers.length];

            for (int i = 0; i < result.length; i++) {
               result[i] = new StorageProviderInfo();
               result[i].provider = providers[i];
               // Each provider costs one blocking round trip, made one after another in the order
               // queryProvider returned.
               Provider provider = (Provider) smsService
                     .getManagedObject(providers[i]);

               BlockingFuture<ProviderInfo> providerInfoFuture = new BlockingFuture<ProviderInfo>();
               provider.queryProviderInfo(providerInfoFuture);
               result[i].providerInfo = providerInfoFuture.get();
            }
         }
         return result;
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve StorageProviders: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * This is entry point of property provider. Be called by framework to get
    * all the storage management Storage arrays registered.
    *
    * The storageProviderSystemInfo schema is:
    * storageArray => storageProvider[0..n]. A Storage Provider can be shared
    * across multiple Storage Arrays, and one Storage Array can be supported by
    * multiple Storage Providers.
    *
    * StorageArrays are uniquely identified by the storageArray.uuid. The last
    * entry of the result holds the providers without a known storage array.
    *
    * @param rootVcFolder vc root folder moref
    */
   @type("Folder")
   public StorageProviderSystemInfo[] getStorageProviderSystems(
         ManagedObjectReference rootVcFolder) throws Exception {
      try {
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder
               .getServerGuid(), _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<StorageArray[]> queryArrayFuture = new BlockingFuture<StorageArray[]>();

         // No provider filter is passed here. Every array the storage manager reports is placed in
         // the result before providers are matched to arrays.
         storageManager.queryArray(null, queryArrayFuture);
         StorageArray[] storageArrays = queryArrayFuture.get();
         HashMap<String, StorageProviderSystemInfo> storageSystemMap = new HashMap<String, StorageProviderSystemInfo>();
         StorageProviderSystemInfo[] result;

         if (storageArrays == null) {
            result = new StorageProviderSystemInfo[1];
         } else {
            // One slot per array plus one extra at the end for providers with no known array. For
            // example, 3 arrays give a result of length 4, with the orphan group at index 3. When
            // the array query returns null, the result holds only the orphan group.
            result = new StorageProviderSystemInfo[storageArrays.length + 1];
            for (int i = 0; i < storageArrays.length; i++) {
               result[i] = new StorageProviderSystemInfo();

               result[i].storageProviderInfoList = new ArrayList<StorageProviderInfo>();

               result[i].storageArray = storageArrays[i];

               // Add it to the map
               if (storageArrays[i].uuid != null
                     && !storageArrays[i].uuid.isEmpty()) {
                  storageSystemMap.put(storageArrays[i].uuid, result[i]);
               }
            }
         }

         // create a systemInfo to deal with those storage providers that has no
         // associated storage arrays
         StorageProviderSystemInfo orphanSystemInfo = new StorageProviderSystemInfo();
         orphanSystemInfo.storageProviderInfoList = new ArrayList<StorageProviderInfo>();
         // The orphan group always fills the last slot, whether or not any provider ends up in it.
         result[result.length - 1] = orphanSystemInfo;

         // Get the SMS providers registered for this VC instance
         BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<ManagedObjectReference[]>();
         storageManager.queryProvider(future);
         ManagedObjectReference[] providers = future.get();

         if (providers != null && providers.length > 0) {
            for (int i = 0; i < providers.length; i++) {
               // Get the provider details
               Provider provider = (Provider) smsService
                     .getManagedObject(providers[i]);
               // Query information about the provider
               BlockingFuture<ProviderInfo> providerInfoFuture = new BlockingFuture<ProviderInfo>();
               provider.queryProviderInfo(providerInfoFuture);
               ProviderInfo providerInfo = providerInfoFuture.get();

               // Add the SMS providers status to respective storage arrays
               if (providerInfo instanceof VasaProviderInfo) {
                  VasaProviderInfo vpInfo = (VasaProviderInfo) providerInfo;
                  // The certificate is parsed once per provider, and the same details object is
                  // shared by every entry created for that provider below.
                  CertificateDetailsInfo certInfo = extractCertificateDetails(vpInfo.certificate);
                  if (vpInfo.relatedStorageArray == null
                        || vpInfo.relatedStorageArray.length == 0) {
                     // put the storage provider into storage provider group not
                     // attaching to any storage system
                     addStorageProviderInfo(orphanSystemInfo, 
                           newStorageProviderInfo(providers[i], providerInfo, certInfo, null), vpInfo.status);
                  } else {
                     // Holds only the entries this provider has placed under known arrays. The
                     // orphan entry is added only when contains() finds no equal entry in this
                     // set.
                     HashSet<StorageProviderInfo> addedSpInfoSet = new HashSet<StorageProviderInfo>();
                     // Get the storage array
                     for (VasaProviderInfo.RelatedStorageArray rsa : vpInfo.relatedStorageArray) {
                        StorageProviderSystemInfo systemInfo = storageSystemMap
                              .get(rsa.arrayId);
                        // A provider counts as legacy when its vasaVersion parses to 1.0 or less.
                        // For example, "1.0" gives a null isActive, while "1.5" or "2.0" passes on
                        // the array's own active flag. Callers must therefore treat null as
                        // "unknown" rather than as inactive.
                        Boolean isActive = isLegacyVasaProvider(vpInfo) ? null : Boolean.valueOf(rsa.active); // null only for legacy providers
                        // A new entry is built for every related array. A provider linked to two
                        // known arrays therefore appears in both lists, each entry with that
                        // array's own isActive value.
                        StorageProviderInfo current = newStorageProviderInfo(providers[i], providerInfo, certInfo, isActive);
                        // Related arrays whose arrayId is missing from the map fall back to the
                        // orphan group. This includes arrays whose uuid was empty when the map was
                        // built.
                        if (systemInfo != null) {
                           addStorageProviderInfo(systemInfo, current, vpInfo.status);
                           addedSpInfoSet.add(current);
                        } else if (!addedSpInfoSet.contains(current)){
                           // put the storage provider into storage provider
                           // group not attaching to any storage system
                           addStorageProviderInfo(orphanSystemInfo, current, vpInfo.status);
                        }
                     }
                  }
               } else {
                  // Providers that are not VASA providers always go to the orphan group with no
                  // certificate and no isActive. Their status is passed as null, so they are never
                  // counted as online.
                  addStorageProviderInfo(orphanSystemInfo, 
                        newStorageProviderInfo(providers[i], providerInfo, null, null), null);
               }
            }
         }
         return result;
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve StorageProviders: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Create a new StorageProviderInfo object.
    */
   private static final StorageProviderInfo newStorageProviderInfo(
         ManagedObjectReference providerReference,
         ProviderInfo providerInfo,
         CertificateDetailsInfo certDetailsInfo,
         Boolean isActive) {

      StorageProviderInfo result =
         new StorageProviderInfo();

      result.provider = providerReference;
      result.providerInfo = providerInfo;
      result.certificateDetailsInfo = certDetailsInfo;
      result.isActive = isActive;

      return result;
   }

   /**
    * Creates CertificateDetailsInfo from base64 encoded certificate string.
    *
    * @param base64Certificate - certificate string that is encoded in base 64
    * @return Newly created certificate details object, or null if there is
    *         no valid certificate.
    */
   private static final CertificateDetailsInfo extractCertificateDetails(String base64Certificate) {
      // A null or empty certificate string yields null details and is not treated as an error.
      if (StringUtil.isNullOrEmpty(base64Certificate)) {
         // there's no certificate data. Ignore.
         return null;
      }

      byte[] certificateBytes = Base64.decodeBase64(base64Certificate.getBytes());
      InputStream certificateStream = new ByteArrayInputStream(certificateBytes);

      X509Certificate certificate = null;
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         certificate = (X509Certificate) cf.generateCertificate(certificateStream);
      } catch (CertificateException certException) {
         // log and ignore if the certificate contents doesn't represent
         // a valid certificate
         _logger.error("Failed to retrieve certificate details: ", certException);
         // An unparseable certificate is logged and yields null details. A single bad certificate
         // therefore never fails the whole provider listing.
         return null;
      }

      CertificateDetailsInfo info = new CertificateDetailsInfo();
      info.subjectName = certificate.getSubjectX500Principal().getName();
      info.issuerName = certificate.getIssuerX500Principal().getName();
      // getVersion returns the X.509 version number as 1, 2 or 3. For example, a v3 certificate
      // gives 3.
      info.version = certificate.getVersion();
      info.kind = certificate.getType();
      info.validFrom = certificate.getNotBefore();
      info.validTo = certificate.getNotAfter();
      info.algorithmName = certificate.getSigAlgName();
      info.publicKeyAlgorithmName = certificate.getPublicKey().getAlgorithm();

      return info;
   }

   /**
    * This is entry point of property provider. Called by framework to get the
    * StorageContainer under MoRef and provider info assoicate with storage
    * container
    *
    * For a Host, Storage containers already mounted on the Host are left
    * out. For other objects, each Storage container carries the hosts that
    * mount it.
    *
    * @param moRef folder, datacenter, cluster or host moref
    * @return StorageContainerInfo that contains Storage Container and
    *         provider info.
    * @throws Exception
    */
   @type( "Folder,Datacenter,ClusterComputeResource,HostSystem")
   public StorageContainerInfo[] getStorageContainersInfo(ManagedObjectReference moRef) throws Exception {
      ValidationUtil.paramsNotNull(new Object[] {moRef});

      try {
         StorageManager storageManager = getStorageManager(moRef);
         if (storageManager == null) {
            _logger.error("failed to retrieve storage manager");
            // Failures to reach the storage manager or the container list are logged, and an empty
            // array is returned instead of an exception.
            return new StorageContainerInfo[0];
         }

         StorageContainerResult storageContainerResult = getStorageContainer(storageManager, null);
         if (storageContainerResult == null) {
            _logger.error("failed to retrieve storage containers");
            return new StorageContainerInfo[0];
         }

         StorageContainer[] storageContainers = storageContainerResult.storageContainer;
         // A null container list means no containers, so the client gets an empty array instead.
         if (storageContainers == null) {
            // We do not want to return null to the client
            return new StorageContainerInfo[0];
         }

         // Only return storage containers not in use by the given host
         StorageContainerInfo[] storageContainerInfos = getAvailableStorageContainers(moRef, storageContainers);

         // Providers and arrays are attached after filtering, so only the containers being
         // returned get them.
         ProviderInfo[] providerInfos = storageContainerResult.providerInfo;
         populateStorageProviders(storageContainerInfos, providerInfos);

         // Populate storage array
         StorageArray[] storageArrays = getStorageArray(storageManager, null);
         populateStorageArrays(storageContainerInfos, storageArrays);

         return storageContainerInfos;
      } catch (Exception exception) {
         _logger.error(exception);
         throw exception;
      }
   }

   /**
    * Only return StorageContainer not mounted on the given host; for other
    * objects all are returned along with the hosts mounting them.
    *
    * @param moRef
    * @param storageContainers
    *                           StorageContainers returned from SMS
    * @return List of available StorageContainer
    */
   private StorageContainerInfo[] getAvailableStorageContainers(ManagedObjectReference moRef,
         StorageContainer[] storageContainers) throws Exception {
      StorageContainerInfo[] emptyResult = new StorageContainerInfo[0];

      String[] containerUuids = extractContainerUuids(storageContainers);
      // With no container uuids there is nothing to match, so the datastore query is skipped
      // entirely.
      if (ArrayUtil.isNullOrEmpty(containerUuids)) {
         return emptyResult;
      }

      // Get Datastores properties
      Map<String, Pair<VvolDatastoreInfo, Datastore.HostMount[]>> datastorePropertyMap =
            getDatastoreProperties(moRef, containerUuids);

      List<StorageContainerInfo> storageContainerInfos = new LinkedList<StorageContainerInfo>();
      for (StorageContainer storageContainer : storageContainers) {
         VvolDatastoreInfo datastoreInfo = null;
         Datastore.HostMount[] hostMountArray = null;
         StorageContainerInfo storageContainerInfo = new StorageContainerInfo();
         boolean containerInUse = false;

         String containerUuid = storageContainer.uuid;
         // The lookup key is the container uuid, which must match the scId key used when the map
         // is filled in getDatastoreProperties.
         Pair<VvolDatastoreInfo, Datastore.HostMount[]> existingDatastoreData = datastorePropertyMap
               .get(containerUuid);

         if (existingDatastoreData != null) {
            datastoreInfo = existingDatastoreData.first;
            hostMountArray = existingDatastoreData.second;

            if (hostMountArray != null) {
               // The moRef type is compared with the simple class name "HostSystem". Only that
               // type filters out mounted containers. Every other type keeps all containers and
               // records their hosts instead.
               if (moRef.getType().equals(HostSystem.class.getSimpleName())) {
                  // Storage container is in use for this host
                  for (Datastore.HostMount hostMount : hostMountArray) {
                     // HostMount.key is the host's reference, so a match means this host already
                     // mounts the container.
                     if (hostMount.key.equals(moRef)) {
                        containerInUse = true;
                        break;
                     }
                  }
               } else {
                  // Storage container is in use for other hosts
                  storageContainerInfo.hosts = getHostsReferences(hostMountArray);
               }
            }
         }

         // For non-host objects containerInUse stays false, so every container is returned.
         // Containers with no VVOL datastore are returned with null datastoreInfo and null hosts.
         if (!containerInUse) {
            storageContainerInfo.storageContainer =  storageContainer;
            storageContainerInfo.datastoreInfo = datastoreInfo;
            storageContainerInfos.add(storageContainerInfo);
         }
      }
      return storageContainerInfos.toArray(emptyResult);
   }

   /**
    * Get a list of host MoRefs from the hostMountArray
    *
    * @param hostMountArray
    * @throws Exception
    *
    */
   private ManagedObjectReference[] getHostsReferences(Datastore.HostMount[] hostMountArray) throws Exception {
      // Produces one reference per mount, in the same order as hostMountArray.
      ManagedObjectReference[] hostRefs = new ManagedObjectReference[hostMountArray.length];
      for (int i = 0; i < hostMountArray.length; i++) {
         hostRefs[i] = hostMountArray[i].key;
      }
      return hostRefs;
   }

   /**
    * Get the Datastores properties.
    *
    * @param moRef
    * @param containerUuids
    * @return A map of VvolDatastoreInfo and HostMount for each storage container
    * @throws Exception
    */
   private Map<String, Pair<VvolDatastoreInfo, Datastore.HostMount[]>> getDatastoreProperties(
         ManagedObjectReference moRef, String[] containerUuids)
               throws Exception {
      Map<String, Pair<VvolDatastoreInfo, Datastore.HostMount[]>> datastorePropertyMap =
            new HashMap<String, Pair<VvolDatastoreInfo, Datastore.HostMount[]>>();

      String[] properties = new String[] { DATASTORE_INFO_PROPERTY ,
                                           DATASTORE_HOST_PROPERTY };

      Constraint datastoreParentConstraint = null;
      // A Datacenter reaches its datastores directly. Every other type, including Folder, goes
      // through the "dc" relation first and then through "datastore".
      if (moRef.getType().equals(Datacenter.class.getSimpleName())) {
         /*
          * case of data center, relationship between data center and datastore
          * provides the scope
          */
         datastoreParentConstraint =
               QueryUtil.createConstraintForRelationship(moRef, DATASTORE_RELATION, DATASTORE_TYPE);
      } else {
         /*
          * case of compute resource and host system, datastore is not
          * directly bound, it needs two level hop (compute resource/host -> dc ->
          * datastore)
          */
         Constraint dcConstraint =
               QueryUtil.createConstraintForRelationship(moRef, DATACENTER_RELATION,
                                                         DATACENTER_TYPE);
         datastoreParentConstraint =
               QueryUtil.createRelationalConstraint(DATASTORE_RELATION, dcConstraint,
                                                    true, DATASTORE_TYPE);
      }

      // Limits the query to datastores whose summary.type is "VVOL". Only those carry
      // VvolDatastoreInfo, which the loop below casts to.
      Constraint datastoreTypeConstraint =
            QueryUtil.createPropertyConstraint(DATASTORE_TYPE, DATASTORE_TYPE_PROPERTY,
                                               Comparator.EQUALS, DATASTORE_TYPE_VVOL);

      Constraint combineConstraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {datastoreParentConstraint,
                                                                    datastoreTypeConstraint},
                                                                    Conjoiner.AND);

      ResultSet datastoreResultSet =
            QueryUtil.getData(_dataService, QueryUtil.buildQuerySpec(combineConstraint, properties));

      // An empty map means no container gets datastore info or host references, so all containers
      // are treated as unmounted.
      if (datastoreResultSet == null || datastoreResultSet.items == null) {
         return datastorePropertyMap;
      }

      for (ResultItem resultItem : datastoreResultSet.items) {
         VvolDatastoreInfo datastoreInfo = null;
         Datastore.HostMount[] hostMountArray = null;

         // Properties are matched by name because they are not read by position. A property that
         // is absent leaves its value null in the pair.
         for (PropertyValue propertyValue : resultItem.properties) {
            if (propertyValue.propertyName.equals(DATASTORE_INFO_PROPERTY)) {
               datastoreInfo = (VvolDatastoreInfo) propertyValue.value;
            } else if (propertyValue.propertyName.equals(DATASTORE_HOST_PROPERTY)) {
               hostMountArray = (Datastore.HostMount[]) propertyValue.value;
            }
         }
         // Entries are keyed by the datastore's scId. If two datastores report the same scId, the
         // later item replaces the earlier one.
         datastorePropertyMap.put(datastoreInfo.vvolDS.scId, new Pair<VvolDatastoreInfo, Datastore.HostMount[]>(datastoreInfo, hostMountArray));
      }

      return datastorePropertyMap;
   }

   private String[] extractContainerUuids(StorageContainer[] storageContainers) {
      if (ArrayUtil.isNullOrEmpty(storageContainers)) {
         return new String[0];
      }
      String[] containerUuids = new String[storageContainers.length];
      for (int i = 0; i < storageContainers.length; i++) {
         // Uuids stay in container order, and a container with a null uuid gives a null entry.
         containerUuids[i] = storageContainers[i].uuid;
      }
      return containerUuids;
   }

   private void populateStorageProviders(
         StorageContainerInfo[] storageContainerInfos,
         ProviderInfo[] providerInfos) {
      if (providerInfos == null) {
         return;
      }

      for (StorageContainerInfo storageContainerInfo : storageContainerInfos) {
         populateStorageProvidersForContainer(storageContainerInfo, providerInfos);
      }
   }

   private void populateStorageProvidersForContainer(StorageContainerInfo storageContainerInfo,
         ProviderInfo[] providerInfos) {
      StorageContainer storageContainer = storageContainerInfo.storageContainer;
      if (storageContainer == null) {
         // should not happen.
         return;
      }

      List<ProviderInfo> containerProviders = new LinkedList<ProviderInfo>();
      for (ProviderInfo providerInfo : providerInfos) {
         // A provider is kept when its uid appears anywhere in the container's providerId list.
         // The break ensures each provider is added at most once, even when an id is repeated.
         // Results follow the order of providerInfos.
         for (String providerId : storageContainer.providerId) {
            if (providerId.equals(providerInfo.uid)) {
               containerProviders.add(providerInfo);
               break;
            }
         }
      }
      // When nothing matches, the result is an empty array rather than null.
      storageContainerInfo.providerInfo = containerProviders.toArray(new ProviderInfo[0]);
   }

   private void populateStorageArrays(
         StorageContainerInfo[] storageContainerInfos,
         StorageArray[] storageArrays) {
      if (storageArrays == null) {
         return;
      }

      for (StorageContainerInfo storageContainerInfo : storageContainerInfos) {
         populateStorageArraysForContainer(storageContainerInfo, storageArrays);
      }
   }

   private void populateStorageArraysForContainer(StorageContainerInfo storageContainerInfo,
         StorageArray[] storageArrays) {
      StorageContainer storageContainer = storageContainerInfo.storageContainer;
      if (storageContainer == null) {
         // should not happen.
         return;
      }

      List<StorageArray> containerArrays = new LinkedList<StorageArray>();
      for (StorageArray storageArray : storageArrays) {
         for (String arrayId : storageContainer.arrayId) {
            // An array is kept when its uuid appears in the container's arrayId list. Each array
            // is added at most once, and results follow the order of storageArrays.
            if (arrayId.equals(storageArray.uuid)) {
               containerArrays.add(storageArray);
               break;
            }
         }
      }
      storageContainerInfo.storageArray = containerArrays.toArray(new StorageArray[0]);
   }

   /**
    * This is entry point of property provider. Be called by framework to get
    * specific VVol datastore storage container.
    *
    * Storage container information for Datastore, provider info (who provide
    * Storage container) and storage array info (array related to Storage
    * container)
    *
    * @param datastoreRef - moReference to vvol datastore
    * @return StorageContainerInfo that contains Storage Container, provider
    *         info of this storage container and Storage array information,
    *         or null if it cannot be retrieved
    *
    * @throws Exception
    */
   @type( "Datastore")
   public StorageContainerInfo getVvolDatastoreStorageContainerInfo(ManagedObjectReference datastoreRef) throws Exception {
      ValidationUtil.paramsNotNull(new Object[] {datastoreRef});
      try {
         String vvolUuid = getVvolDatastoreUuid(datastoreRef);
         if (vvolUuid == null) {
            _logger.error("failed to retrieve VVOL UUID");
            return null;
         }

         StorageManager storageManager = getStorageManager(datastoreRef);
         if (storageManager == null) {
            _logger.error("failed to retrieve storage manager");
            return null;
         }

         StorageContainerResult containerResult =
               getStorageContainer(storageManager, new String[] { vvolUuid });
         // A missing or empty result gives null instead of an exception. The method contract says
         // null means the info could not be retrieved.
         if (containerResult == null
               || ArrayUtil.isNullOrEmpty(containerResult.providerInfo)
               || ArrayUtil.isNullOrEmpty(containerResult.storageContainer)) {
            _logger.warn("nonexistent or empty container result");
            return null;
         }
         // Only the first container is used. The query was made with a single uuid.
         StorageContainer container = containerResult.storageContainer[0];

         ProviderInfo[] providerInfos = containerResult.providerInfo;

         // The array query is limited to the providers of this container, unlike the unfiltered
         // query made in getStorageContainersInfo.
         StorageArray[] storageArrays = getStorageArray(storageManager, container.providerId);

         StorageContainerInfo storageContainerInfo = new StorageContainerInfo();
         storageContainerInfo.storageContainer = container;
         populateStorageProvidersForContainer(storageContainerInfo, providerInfos);
         populateStorageArraysForContainer(storageContainerInfo, storageArrays);
         return storageContainerInfo;
      } catch (Exception exception) {
         _logger.error(exception);
         throw exception;
      }
   }

   private String getVvolDatastoreUuid(ManagedObjectReference datastoreRef) {
      if (datastoreRef == null) {
         return null;
      }

      try {
         VvolDatastoreInfo datastoreInfo =
               (VvolDatastoreInfo) QueryUtil.getProperty(_dataService, datastoreRef,
                                                         DATASTORE_INFO_PROPERTY);
         // Any failure here returns null, which the caller logs and turns into a null result. This
         // includes a lookup error and info that is not VvolDatastoreInfo.
         return datastoreInfo.vvolDS.scId;
      } catch (Exception exception) {
         return null;
      }
   }

   private StorageContainerResult getStorageContainer(StorageManager storageManager,
         String[] datastoreUuid)
               throws Exception {
      ValidationUtil.paramsNotNull(new Object[] {storageManager});

      StorageContainerSpec storageContainerSpec = null;
      // Without uuids no spec is sent. The container query is then made with a null spec instead
      // of a uuid filter.
      if (datastoreUuid != null) {
         storageContainerSpec = new StorageContainerSpec();
         storageContainerSpec.containerId = datastoreUuid;
      }

      BlockingFuture<StorageContainerResult> storageContainerResultFuture = new BlockingFuture<StorageContainerResult>();
      storageManager.queryStorageContainer(storageContainerSpec,
            storageContainerResultFuture);
      return (StorageContainerResult) storageContainerResultFuture.get();
   }

   private StorageArray[] getStorageArray(StorageManager storageManager,
         String[] providerId)
               throws Exception {
      ValidationUtil.paramsNotNull(new Object[] {storageManager});

      BlockingFuture<StorageArray[]> storageArrayFuture = new BlockingFuture<StorageArray[]>();
      storageManager.queryArray(providerId, storageArrayFuture);
      return storageArrayFuture.get();
   }

   private void addStorageProviderInfo(
         StorageProviderSystemInfo systemInfo,
         StorageProviderInfo spInfo,
         String status) {
      // The list must already exist. Both creation paths in getStorageProviderSystems set it
      // before any provider is added.
      systemInfo.storageProviderInfoList.add(spInfo);
      // Only a status string equal to the online enum's name is counted. Any other value,
      // including null, adds the entry to the list but not to the online count.
      if (VasaProviderInfo.VasaProviderStatus.online.toString().equals(status)) {
         systemInfo.numOnlineStorageProviders++;
      }
   }

   private boolean isLegacyVasaProvider(VasaProviderInfo providerInfo) {
      boolean isLegacyProvider = true;
      if (null != providerInfo) {
         // trim() lets version strings with surrounding spaces parse. For example, " 2.0 " becomes
         // 2.0.
         float version = Float.valueOf(providerInfo.vasaVersion.trim());
         if (version > 1.0) {
            isLegacyProvider = false;
         }
      }
      return isLegacyProvider;
   }

   private StorageManager getStorageManager(
         ManagedObjectReference moRef)
               throws SmsServiceUnableToConnectException,
               LocationLookupException {
      // Each call resolves the SMS service for the moRef's server GUID, so objects from different
      // vCenter servers reach different storage managers.
      return SmsSessionUtil.getService(moRef
            .getServerGuid(), _smsServiceFactory).getStorageManager();
   }
}
