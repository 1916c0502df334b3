package com.vmware.vsphere.client.network.impl;

import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.SelectionSet;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupType;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupSelection;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.ImportResult;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchSelection;
import com.vmware.vim.binding.vim.dvs.EntityBackup.Config;
import com.vmware.vim.binding.vim.dvs.EntityBackup.EntityType;
import com.vmware.vim.binding.vim.dvs.EntityBackup.ImportType;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.fault.ImportOperationBulkFault.FaultOnImport;
import com.vmware.vim.binding.vim.fault.RollbackFailure;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupQueryRestoreSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvPortgroupRestoreInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsExportSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportActionSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportPortgroupSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsRestoreActionSpec;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;
import com.vmware.vsphere.client.network.backup.oxm.generated.AnnotationSectionType;
import com.vmware.vsphere.client.network.backup.oxm.generated.DistributedPortGroupType;
import com.vmware.vsphere.client.network.backup.oxm.generated.DistributedSwitchType;
import com.vmware.vsphere.client.network.backup.oxm.generated.EnvelopeType;
import com.vmware.vsphere.client.network.backup.oxm.generated.FileType;
import com.vmware.vsphere.client.network.backup.oxm.generated.ObjectFactory;
import com.vmware.vsphere.client.network.backup.oxm.generated.PortAllocation;
import com.vmware.vsphere.client.network.backup.oxm.generated.PortGroupBinding;
import com.vmware.vsphere.client.network.backup.oxm.generated.PortGroupType;
import com.vmware.vsphere.client.network.backup.oxm.generated.PrivateVlanType;
import com.vmware.vsphere.client.network.backup.oxm.generated.PvlanPortType;
import com.vmware.vsphere.client.network.backup.oxm.generated.VlanAccessType;
import com.vmware.vsphere.client.network.backup.oxm.generated.VlanSectionType;
import com.vmware.vsphere.client.network.backup.oxm.generated.VlanTrunkRangeType;
import com.vmware.vsphere.client.network.backup.oxm.generated.VlanTrunkType;
import com.vmware.vsphere.client.networking.util.ClassValidatorObjectInputStream;
import com.vmware.vsphere.client.networking.util.Util;
import com.vmware.vsphere.client.networking.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class provides the backend implementation for the Backup and restore functionalities.
 */
public class BackupAndRestoreProvider implements PropertyProviderBean, MutationProvider {
   
   private static Log _logger = LogFactory.getLog(BackupAndRestoreProvider.class);

   private DataService _dataService;
   private TaskMonitor _taskMonitor;
   private Marshaller _marshaller;
   private Unmarshaller _unmarshaller;
   private SAXParserFactory _saxParserFactory;

   /**
    * In the archive, config blobs live under "data/" with ".bak", and the metadata lives at
    * META-INF/data.xml. Readers find blobs through the href stored in the metadata.
    */
   private static final String OBJECTS_PATH_PREFIX = "data/";
   private static final String FILE_EXT = ".bak";
   private static final String FILE_ID_PREFIX = "file";
   private static final String METADATA_FILENAME = "META-INF/data.xml";
   private static final String ENTITY_TYPE_DVS = "distributedVirtualSwitch";
   private static final String ENTITY_TYPE_DVPG = "distributedVirtualPortgroup";
   // Portgroup properties
   private static final String DVPG_NAME = "name";
   private static final String DVPG_KEY = "key";
   private static final String DVPG_VLAN = "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   private static final String DVPG_BACKING_TYPE = "config.backingType";
   private static final String DVPG_CONFIGTYPE = "config.type";
   private static final String DVPG_AUTOEXPAND = "config.autoExpand";

   // Switch properties
   private static final String DVS_UPLINK_NAMES =
         "config.uplinkPortPolicy[@type='DVSNameArrayUplinkPortPolicy'].uplinkPortName";

   private static final String DVS_PVLAN_MAP_ENTRIES = "config[@type='VMwareDVSConfigInfo'].pvlanConfig";

   private static final String DVS_NRP_V2 = "networkResourcePool";
   private static final String DVS_NRP_V3 = "config.vmVnicNetworkResourcePool";
   private static final String DVS_NRP_VERSION = "networkResourceManagementVersion";
   private static final String DVS_LAGS = "config[@type='VMwareDVSConfigInfo'].lacpGroupConfig";

   private static final String DVS_UUID = "uuid";
   private static final String DVS_VERSION = "config.productInfo.version";

   private static final String DVS_CLASS = DistributedVirtualSwitch.class.getSimpleName();
   private static final String DVPG_CLASS = DistributedVirtualPortgroup.class.getSimpleName();

   // Maximum length of an entity name
   private static final int ENTITY_LENGTH_MAX = 80;
   // Parser features used against XML injections
   private static final String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
   private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
   private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
   private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
   
   
   /**
    * Constructor
    */
   public BackupAndRestoreProvider(DataService dataService, TaskMonitor taskManager,
         Marshaller marshaller, Unmarshaller unmarshaller, SAXParserFactory saxParserFactory) {
      this._dataService = dataService;
      this._taskMonitor = taskManager;
      this._marshaller = marshaller;
      this._unmarshaller = unmarshaller;
      this._saxParserFactory = saxParserFactory;
   }

   /**
    * Restores a switch, and optionally its portgroups, from a byte array archive.
    * 
    * @param folderRef
    *           the switch to restore
    * @param spec
    *           the spec containing the byte array reference
    * @return the operation result
    */
   public OperationResult apply(ManagedObjectReference folderRef, DvsRestoreActionSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = folderRef;
      try {
         // Every extraction below reuses this stream, and each reader rewinds it after use.
         ByteArrayInputStream bais = new ByteArrayInputStream(spec.configData);

         EnvelopeType envelope = unmarshallEnvelope(bais);
         DistributedVirtualSwitchManager dvsManager = getDvsManager(folderRef.getServerGuid());

         List<Config> applyConfigs = new ArrayList<Config>();
         List<Config> createConfigs = new ArrayList<Config>();

         // Try apply the dvs data first
         applyConfigs.add(buildRestoreDvsConfig(folderRef, spec, bais, envelope));

         // If required, add the portgroups for apply as well, or recreate them if necessary
         if (spec.restorePortgroups) {
            // Obtain the portgroup keys in the VC prior to importing. Helper for distinguishing
            // between create and apply spec.
            Set<String> currentKeys = extractPortgroupKeys(folderRef);
            // This must run before extractPortgroups, which copies names out of the envelope;
            // renaming afterwards would not reach the Configs. Portgroups whose keys already exist
            // on this switch are excluded, so they keep their names and are applied in place.
            fixDuplicatePortgroupNames(envelope, folderRef, currentKeys);
            // Unlike the import path, uplink portgroups are included here, so they are applied or
            // recreated along with the others.
            for (Config config : extractPortgroups(bais, envelope, true)) {
               // Import object that dont exist on the VC side via create spec.
               // Import the rest via import spec.
               config.container = folderRef;
               // The archived portgroup id decides the path. A key still present on the switch is
               // applied in place; any other key is recreated with a new identifier.
               if (currentKeys.contains(config.key)) {
                  applyConfigs.add(config);
               } else {
                  createConfigs.add(config);
               }
            }
         }

         // Apply the data to the existing entities.
         waitTask(dvsManager.importEntity(applyConfigs.toArray(new Config[applyConfigs.size()]),
               ImportType.applyToEntitySpecified.toString()));

         // Recreate the portgroups that no longer exist
         if (createConfigs.size() > 0) {
            // Runs only after the apply task has finished, and only when at least one archived
            // portgroup is missing from the switch.
            waitTask(dvsManager.importEntity(
                  createConfigs.toArray(new Config[createConfigs.size()]),
                  ImportType.createEntityWithNewIdentifier.toString()));
         }

      } catch (Exception e) {
         // Any failure, including a task fault, is returned on the result rather than thrown. Only
         // the message is logged.
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Performs import switch from byte array (binding to type Folder, since switches can be imported
    * from both folder and datacenter in general).
    * 
    * @param folderRef
    *           the folder reference to import upon
    * @param spec
    *           the spec containing the byte array reference
    * @return the operation result
    */
   public OperationResult apply(ManagedObjectReference folderRef, DvsImportActionSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = folderRef;

      try {

         ByteArrayInputStream bais = new ByteArrayInputStream(spec.configData);
         EnvelopeType envelope = unmarshallEnvelope(bais);

         Config dvsConfig = buildImportDvsConfig(folderRef, spec, bais, envelope);

         // With new keys, switch and portgroup names are checked for clashes first. With original
         // keys, names are used exactly as archived.
         if (spec.createNewObjectKeys) {
            // Check if the we need to rename the dvs object name
            fixDuplicateDvsName(spec, dvsConfig);

            // Fix the detected duplicate distributed portgroup name
            fixDuplicatePortgroupNames(envelope, folderRef, new HashSet<String>());
         }

         // Extract the archived distributed portgroups
         Config[] dvpgConfigs = extractPortgroups(bais, envelope, false);

         // dvpgConfigs was built without uplink portgroups, so the tasks below import only
         // standard portgroups.
         DistributedVirtualSwitchManager dvsManager = getDvsManager(folderRef.getServerGuid());
         ImportResult importResult = null;
         // With new keys, the switch must exist before its portgroups can be imported. Each
         // portgroup Config needs the new switch reference as its container, so this takes two
         // tasks.
         if (spec.createNewObjectKeys) {
            // If we want to create new object keys - first do switch creation.
            importResult = (ImportResult) waitTask(dvsManager.importEntity(new Config[] { dvsConfig },
                  ImportType.createEntityWithNewIdentifier.toString()));

            // Per-entity import faults are only logged as warnings, and the operation still
            // reports no error.
            if (!ArrayUtils.isEmpty(importResult.importFault)) {
               for (FaultOnImport faultOnImport : importResult.importFault) {
                  if (faultOnImport.fault != null) {
                     _logger.warn(faultOnImport.fault);
                  }
               }
            }

            // Without the created switch reference there is no container for the portgroups, so
            // the import stops here.
            if (ArrayUtils.isEmpty(importResult.distributedVirtualSwitch)) {
               throw new Exception("Import entity task did not return the switch reference!");
            }

            // If there are portgroups to import, assign the newly created switch reference
            // to them
            if (dvpgConfigs.length > 0) {
               for (Config config : dvpgConfigs) {
                  // Only the first returned switch is used as the container.
                  config.container = importResult.distributedVirtualSwitch[0];
               }
               importResult = (ImportResult) waitTask(dvsManager.importEntity(dvpgConfigs,
                     ImportType.createEntityWithNewIdentifier.toString()));
               if (!ArrayUtils.isEmpty(importResult.importFault)) {
                  for (FaultOnImport faultOnImport : importResult.importFault) {
                     if (faultOnImport.fault != null) {
                        _logger.warn(faultOnImport.fault);
                     }
                  }
               }
            }

         } else {
            // If we do a full restore via import spec keeping the original ids.
            Config[] allEntityConfigs = new Config[dvpgConfigs.length + 1];
            // The switch Config goes first, followed by the portgroups. With 3 portgroups the
            // array holds 4 Configs, with the switch at index 0. One task imports them all under
            // their archived identifiers.
            allEntityConfigs[0] = dvsConfig;
            System.arraycopy(dvpgConfigs, 0, allEntityConfigs, 1, dvpgConfigs.length);

            importResult = (ImportResult) waitTask(dvsManager.importEntity(allEntityConfigs,
                  ImportType.createEntityWithOriginalIdentifier.toString()));
            if (!ArrayUtils.isEmpty(importResult.importFault)) {
               for (FaultOnImport faultOnImport : importResult.importFault) {
                  if (faultOnImport.fault != null) {
                     _logger.warn(faultOnImport.fault);
                  }
               }
            }
         }

      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Performs import portgroup into a switch.
    * 
    * @param dvsRef
    *           the parent switch to perform the operation upon
    * @param spec
    *           the spec containing the byte blob reference
    * @return the operation result
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsImportPortgroupSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvsRef;

      try {
         DistributedVirtualSwitchManager dvsManager = getDvsManager(dvsRef.getServerGuid());

         // Reads back the blob built by getPortgroupImportInfo, a Java-serialized Config. It is
         // read through ClassValidatorObjectInputStream rather than a plain ObjectInputStream.
         ObjectInputStream ois = new ClassValidatorObjectInputStream(
               new ByteArrayInputStream(spec.portgroupBlob));
         Config dvpgConf = (Config) ois.readObject();
         ois.close();

         // The container is always reset to the target switch, whatever the blob carried.
         dvpgConf.container = dvsRef;
         // Check if we need to rename the portgroup
         if (spec.nameAlreadyExists != null && spec.nameAlreadyExists) {
            // The portgroup is renamed only when nameAlreadyExists is true; null counts as false.
            dvpgConf.name = spec.newPortgroupName;
         }
         // Perform the import task
         waitTask(dvsManager.importEntity(new Config[] { dvpgConf },
               ImportType.createEntityWithNewIdentifier.toString()));
      } catch (Exception e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Returns the difference between the rollback configspec and the current configspec as a result
    * of it
    * 
    * @param dvpgRef
    *           the portgroup to query backed up configuration
    * @param restoreSpec
    *           the backup blob and other restore details
    * @return information about the configuration differences over the rollbacked data
    */
   @type("DistributedVirtualPortgroup")
   public DvPortgroupRestoreInfoSpec getConfigSpecDifferences(ManagedObjectReference dvpgRef,
         DvPortgroupQueryRestoreSpec restoreSpec) throws Exception {

      DvPortgroupRestoreInfoSpec result = new DvPortgroupRestoreInfoSpec();
      Config config = null;
      // File content is used only when not restoring from memory and the bytes are non-empty.
      // Otherwise config stays null for the rollback call.
      boolean readFromFile = (!restoreSpec.fromMemory) && (restoreSpec.fileConfig != null)
            && (restoreSpec.fileConfig.length > 0);
      if (readFromFile) {

         // Unzip the envelope
         ByteArrayInputStream bais = new ByteArrayInputStream(restoreSpec.fileConfig);
         EnvelopeType envelope = unmarshallEnvelope(bais);

         // Fetch the portgroup archived data
         DistributedPortGroupType dvpgTypeRef = null;
         DistributedPortGroupType dvpgType = null;
         for (DistributedPortGroupType archivedType : envelope.getDistributedPortGroupSection()
               .getDistributedPortGroup()) {
            // Archived ids are compared with the managed object id of the portgroup. The first
            // match ends the loop; its type is checked below.
            if (dvpgRef.getValue().equals(archivedType.getId())) {
               dvpgType = archivedType;
               break;
            }
         }

         if (dvpgType == null) {
            // An archive holding a single portgroup is used even when its id belongs to a
            // different portgroup. With two or more and no match, portGroupNotFound is set.
            if (envelope.getDistributedPortGroupSection().getDistributedPortGroup().size() == 1) {
               // If the id doesn't match, we should still be able to restore
               // if the zip blob contains only one portgroup
               dvpgType = envelope.getDistributedPortGroupSection().getDistributedPortGroup().get(0);
            } else {
               result.portGroupNotFound = true;
            }
         }

         if (dvpgType != null) {
            // Check if we have valid portgroup type - should only match the current backing type
            Boolean uplinkPortgroup = (Boolean) QueryUtil.getProperty(_dataService, dvpgRef,
                  "isUplinkPortgroup");
            // Either mismatch between the archived type and the live uplink flag sets
            // typeDifference and leaves dvpgTypeRef null.
            if ((PortGroupType.STANDARD == dvpgType.getType() && uplinkPortgroup)
                  || (PortGroupType.UPLINK == dvpgType.getType() && !uplinkPortgroup)) {
               // We can't change between portgroup types (standard/uplink)
               result.typeDifference = true;
            } else {
               dvpgTypeRef = dvpgType;
            }
         }

         if (dvpgTypeRef != null) {
            config = extractConfig(bais,
                  ((FileType) dvpgTypeRef.getFileRef()).getHref());
            // The blob alone carries no identity, so entity type, name, key and config version are
            // filled in from the envelope entry.
            config.entityType = EntityType.distributedVirtualPortgroup.toString();
            config.name = dvpgTypeRef.getName();
            config.key = dvpgTypeRef.getId();
            config.configVersion = dvpgTypeRef.getConfigVersion();
         }
      }
      // Either flag means the archive cannot be rolled back onto this portgroup, so the result
      // carries only that flag.
      if (readFromFile && (result.typeDifference || result.portGroupNotFound)) {
         // Our task is completed. We cannot rollback. That's the end result.

      } else {
         // Use the rollback api, both when restoring from file and when
         // restoring from memory (no config given).
         try {

            DistributedVirtualPortgroup dvpg = 
                  (DistributedVirtualPortgroup) ManagedObjectUtil.getManagedObject(dvpgRef);

            DistributedVirtualPortgroup.ConfigSpec spec = 
                  (DistributedVirtualPortgroup.ConfigSpec) waitTask(dvpg.rollback(config));

            // Only a non-empty configspec has differences to report
            if (spec != null && !isEmpty(spec)) {

               // First fetch the portgroup dvs
               PropertyValue[] pv = QueryUtil.getPropertyForRelatedObjects(_dataService, dvpgRef,
                     "dvs", DVS_CLASS,
                     "config.defaultPortConfig");
               // The switch's default port config is added only when the related query returns a
               // Setting.
               if (!ArrayUtils.isEmpty(pv)) {
                  if (pv[0].value instanceof DistributedVirtualPort.Setting) {
                     result.dvsDefaultPortConfig = (DistributedVirtualPort.Setting) pv[0].value;
                  }
               }

               result.configSpecDiff = spec;
               result.currentConfig = (ConfigInfo) QueryUtil.getProperty(_dataService,
                     dvpgRef, "config");

               // If we are restoring from file, in case of renaming detect possible name
               // duplication issues. If there are any, we will use the existing one.
               if (readFromFile && result.configSpecDiff.name != null && 
                     !result.configSpecDiff.name.equals(result.currentConfig.name)) {
                  // Searches the portgroups under this portgroup's parent folder for one already
                  // using the new name.
                  RelationalConstraint parentFolder = QueryUtil.createRelationalConstraint(
                        "parentFolder", 
                        QueryUtil.createObjectIdentityConstraint(dvpgRef), true, 
                        Folder.class.getSimpleName());

                  RelationalConstraint dvpgs = QueryUtil.createRelationalConstraint("alldvpg"
                        , parentFolder, true, DVPG_CLASS);
                  PropertyConstraint nameConstraint = QueryUtil.createPropertyConstraint(DVPG_CLASS,
                        DVPG_NAME, Comparator.EQUALS, result.configSpecDiff.name);

                  QuerySpec qs = QueryUtil.buildQuerySpec(QueryUtil.createCompositeConstraint(
                        new Constraint[]{ nameConstraint, dvpgs}, Conjoiner.AND),
                        new String[] { DVPG_NAME });

                  ResultSet data = QueryUtil.getData(_dataService, qs);
                  if (!ArrayUtils.isEmpty(data.items)) {
                     // On a clash the rename is dropped, and the diff keeps the portgroup's
                     // current name.
                     result.configSpecDiff.name = result.currentConfig.name;
                  }
               }
            }
         } catch (RollbackFailure rf) {
            // If we throw, the UI won't know how to compute the diff.
         }
      }

      // After a RollbackFailure the result comes back without configSpecDiff or currentConfig.
      return result;
   }
   
   /**
    * Fetches additional information regarding the switch's configuration file.
    * 
    * @param folderRef
    *           the target folder to import to
    * @param dvsData
    *           the archived blob data to fetch information about
    * @return Information for the archived data
    */
   @type("Folder,Datacenter,VmwareDistributedVirtualSwitch")
   public DvsImportInfoSpec getSwitchImportInfo(ManagedObjectReference folderRef, byte[] dvsData)
         throws Exception {

      DvsImportInfoSpec result = new DvsImportInfoSpec();
      
      // Extract the switch metadata information from the zip archive
      ByteArrayInputStream bais = new ByteArrayInputStream(dvsData);
      EnvelopeType envelope = unmarshallEnvelope(bais);

      DistributedSwitchType dvsType = envelope.getDistributedSwitchSection()
            .getDistributedSwitch();
      // The name is unescaped before it is compared with inventory switch names.
      result.dvsName = MixedUtil.unescapeVimEntityNameSpecialChars(dvsType.getName());
      result.dvsVersion = dvsType.getVersion();
      // Counts missing from the metadata are reported as 0.
      result.nrpCount = dvsType.getNumberOfResourcePools() != null ? 
            dvsType.getNumberOfResourcePools().intValue() : 0;
      result.lagCount = dvsType.getNumberOfLags() != null ? 
            dvsType.getNumberOfLags().intValue() : 0;
      result.uplinksCount = dvsType.getNumberOfUplinks().intValue();
      result.portgroupCount = envelope.getDistributedPortGroupSection()
            .getDistributedPortGroup().size();
      result.annotation = envelope.getAnnotationSection().getAnnotation();

      // Check if we have name duplicates - based on names, we would have to
      // rename a possibly existing switch.
      Set<String> dvsNames = new HashSet<String>();
      // A constraint with only a target type matches every switch the data service knows of, not
      // only those under folderRef.
      Constraint dvsConstraint = new Constraint();
      dvsConstraint.targetType = DVS_CLASS;

      QuerySpec querySpec = QueryUtil.buildQuerySpec(dvsConstraint,
            new String[] { "name" });
      ResultSet resultSet = QueryUtil.getData(_dataService, querySpec);
      for (ResultItem item : resultSet.items) {
         dvsNames.add((String) item.properties[0].value);
      }

      if (dvsNames.contains(result.dvsName)) {
         // For example, if "DSwitch" and "DSwitch (1)" are both taken, this gives "DSwitch (2)".
         result.newDvsName = buildObjectName(result.dvsName, dvsNames);
         result.nameAlreadyExists = true;
      }

      // The key check applies only when the target is an existing switch. Folder and datacenter
      // targets skip it.
      if (folderRef.getType().equals(VmwareDistributedVirtualSwitch.class.getSimpleName())) {
         
         // Now extract the switch's configuration files and check if we are restoring on a proper
         // dvs file.
         Config dvsConf = extractSwitch(bais, envelope);

         String dvsUuid = (String) QueryUtil.getProperty(_dataService, folderRef, DVS_UUID);

         // A uuid mismatch is flagged, not rejected. buildRestoreDvsConfig later overwrites the
         // key with the live uuid.
         if (!dvsConf.key.equals(dvsUuid)) {
            // We probably can't safely restore, because the zip archive doesn't match the
            // dvs uuid
            result.differentContextKey = true;
         }
      }

      return result;
   }

   /**
    * Fetches additional information regarding the portgroup's configuration file.
    * 
    * @param dvsRef
    *           the target dvs to import to
    * @param dvpgData
    *           the archived portgroup data
    * @return information about the archived data
    */
   @type("VmwareDistributedVirtualSwitch")
   public DvsImportPortgroupSpec getPortgroupImportInfo(ManagedObjectReference dvsRef, byte[] dvpgData)
         throws Exception {
      DvsImportPortgroupSpec result = new DvsImportPortgroupSpec();
      ByteArrayInputStream bais = new ByteArrayInputStream(dvpgData);
      EnvelopeType envelope = unmarshallEnvelope(bais);

      // We should allow importing exactly one distributedVirtualPortgroup
      int portGroupCount = envelope.getDistributedPortGroupSection().getDistributedPortGroup()
            .size();
      // Anything other than exactly one portgroup returns early, with only the matching flag set.
      if (portGroupCount == 0) {
         result.noPortgroups = true;
         return result;
      } else if (portGroupCount > 1) {
         result.tooManyPortgroups = true;
         return result;
      }

      // Now begin fetching relevant information.
      // 1. - Get the name for the portgroup
      DistributedPortGroupType dvpg = envelope.getDistributedPortGroupSection()
            .getDistributedPortGroup().get(0);
      result.portgroupName = MixedUtil.unescapeVimEntityNameSpecialChars(dvpg.getName());

      // 2. - We need the vlan spec for the portgroup
      Object vlanType = dvpg.getVlanRef();
      if (vlanType instanceof PrivateVlanType) {
         VmwareDistributedVirtualSwitch.PvlanSpec vlanSpec = 
               new VmwareDistributedVirtualSwitch.PvlanSpec();
         // The archived secondary id becomes the spec's pvlan id. The primary id and the port type
         // are reported separately.
         vlanSpec.setPvlanId(((PrivateVlanType) vlanType).getSecondary());
         result.vlanSpec = vlanSpec;

         result.pvlanPrimaryId = ((PrivateVlanType) vlanType).getPrimary();
         switch (((PrivateVlanType) vlanType).getPvlanType()) {
         case COMMUNITY:
            result.pvlanPortType = VmwareDistributedVirtualSwitch.PvlanPortType.community.toString();
            break;
         case ISOLATED:
            result.pvlanPortType = VmwareDistributedVirtualSwitch.PvlanPortType.isolated.toString();
            break;
         case PROMISCUOUS:
            result.pvlanPortType = VmwareDistributedVirtualSwitch.PvlanPortType.promiscuous.toString();
            break;
         default:
            break;
         }
      }

      // At most one of the three VLAN branches applies. A missing or unknown VLAN ref leaves
      // vlanSpec unset.
      if (vlanType instanceof VlanAccessType) {
         VmwareDistributedVirtualSwitch.VlanIdSpec vlanSpec = 
               new VmwareDistributedVirtualSwitch.VlanIdSpec();
         vlanSpec.setVlanId(((VlanAccessType) vlanType).getVlan());
         result.vlanSpec = vlanSpec;
      }

      if (vlanType instanceof VlanTrunkType) {
         VmwareDistributedVirtualSwitch.TrunkVlanSpec vlanSpec = 
               new VmwareDistributedVirtualSwitch.TrunkVlanSpec();
         // Ranges are copied in archive order, one NumericRange per VlanTrunkRangeType.
         vlanSpec.vlanId = new NumericRange[((VlanTrunkType) vlanType).getVlanTrunkRange().size()];
         for (int i = 0; i < vlanSpec.vlanId.length; i++) {
            vlanSpec.vlanId[i] = new NumericRange();
            vlanSpec.vlanId[i].start = ((VlanTrunkRangeType)
                  ((VlanTrunkType) vlanType).getVlanTrunkRange().get(i)).getStart();
            vlanSpec.vlanId[i].end = ((VlanTrunkRangeType)
                  ((VlanTrunkType) vlanType).getVlanTrunkRange().get(i)).getEnd();
         }
         result.vlanSpec = vlanSpec;
      }

      // 3. - The portgroup annotation
      result.annotation = envelope.getAnnotationSection().getAnnotation();

      // 4. - The portgroup binding
      switch(dvpg.getBinding()) {
      // This is the inverse of getBinding: DYNAMIC maps to lateBinding, EPHEMERAL to ephemeral,
      // and STATIC to earlyBinding.
      case DYNAMIC:
         result.portBinding = PortgroupType.lateBinding;
         break;
      case EPHEMERAL:
         result.portBinding = PortgroupType.ephemeral;
         break;
      case STATIC:
         result.portBinding = PortgroupType.earlyBinding;
         break;
      default:
         break;
      }

      // 5. - Determine allocation
      result.autoExpand = PortAllocation.ELASTIC.equals(dvpg.getAllocation());

      // 6. - It's importing a vsphere normal portgroup or a vsphere uplink portgroup.
      switch (dvpg.getType()) {
      case STANDARD:
         result.isUplink = false;
         break;
      case UPLINK:
         result.isUplink = true;
         break;
      default:
         break;
      }
      
      // Finally extract the archived ".bak" file containing the portgroup spec settings
      Config config = extractConfig(bais,
            ((FileType) dvpg.getFileRef()).getHref());
      // Identity is filled in from the envelope entry, the same way as in extractPortgroups.
      config.entityType = EntityType.distributedVirtualPortgroup.toString();
      config.name = dvpg.getName();
      config.key = dvpg.getId();
      config.configVersion = dvpg.getConfigVersion();

      // Fill in the rest and store for backend import.
      config.container = dvsRef;
      // The Config is Java-serialized and handed back in the spec. apply with a
      // DvsImportPortgroupSpec deserializes it and resets its container.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(config);
      result.portgroupBlob = baos.toByteArray();
      oos.close();
      baos.close();

      // Also check for name duplications - give option to rename
      Set<String> vcPortgroupNames = getVcPortgroupNames(dvsRef);

      if (vcPortgroupNames.contains(result.portgroupName)) {
         result.nameAlreadyExists = true;
         // Same suffix scheme as for switches. If "PG" is taken, this gives "PG (1)".
         result.newPortgroupName = buildObjectName(result.portgroupName, vcPortgroupNames);
      }
      return result;
   }

   /**
    * Returns configuration backup of selected portgroups and switch.
    * 
    * @param dvsRef
    *          The switch reference to export configuration for
    * @param spec
    *          The export options spec
    * @return An archive containing the exported configuration
    */
   @type("VmwareDistributedVirtualSwitch")
   public byte[] getExportConfiguration(ManagedObjectReference dvsRef, DvsExportSpec spec)
         throws Exception {

      try {
         // dvs uuid
         String dvsUuid = (String) QueryUtil.getProperty(_dataService, dvsRef, DVS_UUID);
         
         // portgroup properties: dvpg key -> (property name -> property value)
         Map<String, Map<String, Object>> portGroups = retrievePortgroupsData(dvsRef,
               spec.portgroupConstraint);

         // uplinks names
         Set<String> uplinkNames = getUplinkNames(dvsRef);

         // Do actual export
         TaskInfo info = _taskMonitor.monitorTask(acquireDvsManager(dvsRef).exportEntity(
               createSelectionSet(spec, dvsUuid, portGroups)));
         // Either a task error or a missing result aborts the export. A null result is reported as
         // IllegalStateException.
         if (info.error != null || info.result == null) {
            Exception exception = null;
            if (info.error != null) {
               exception = info.error;
            }

            if (info.result == null) {
               exception = new IllegalStateException(
                     "Empty result returned from configuration backup task!");
            }

            throw exception;
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ZipOutputStream zos = new ZipOutputStream(baos);

         ObjectFactory factory = new ObjectFactory();

         // The description is validated here, after the export task has run. An invalid character
         // aborts the export with InvalidDescriptionContentException.
         EnvelopeType envelope = createEnvelopeType(factory, spec.description);

         // pvlan map entries
         VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanEntries =
               (VmwareDistributedVirtualSwitch.PvlanMapEntry[]) QueryUtil.getProperty(
               _dataService, dvsRef, DVS_PVLAN_MAP_ENTRIES);

         // cache for vlan types
         Map<String, Object> vlanTypeCache = new HashMap<String, Object>();

         // vlanTypeCache is shared by all portgroups of this export, so each distinct VLAN setting
         // is written to the VLAN section only once.
         Config[] result = (Config[]) info.result;

         // The loop index becomes the file id: Config i is described by file "file" + i, so the
         // first is "file0".
         for (int i = 0; i < result.length; i++) {
            // add entry
            String name = buildEntryName(dvsUuid, result[i]);
            // Each blob becomes its own entry under "data/". The metadata entry is written last,
            // once every entry has been described.
            writeEntry(zos, name, configToByteArray(result[i]));

            // add metadata
            writeMetadata(dvsRef, pvlanEntries, vlanTypeCache,
                  factory, envelope, result[i], name, portGroups, uplinkNames, i);
         }

         // write metadata xml to zip
         zos.putNextEntry(new ZipEntry(METADATA_FILENAME));
         // The envelope is marshalled into the still-open metadata entry. Closing then finishes
         // the zip, so the byte array holds a complete archive.
         _marshaller.marshal(factory.createEnvelope(envelope), new StreamResult(zos));
         zos.close();

         return baos.toByteArray();
      } catch (InvalidDescriptionContentException idc) {
         _logger.error("Failed to validate export's description!", idc);
         // An invalid description is rethrown unchanged, so its localized message reaches the
         // caller.
         throw idc;
      } catch (Exception e) {
         _logger.error("Exception while trying to export dvs/dvpg configuration.", e);
         // Every other failure is replaced by a generic ExportException, and the cause is only
         // logged.
         throw new ExportException();
      }
   }

   /**
    * Extracts the unique keys of the portgroups for the current switch.
    * @param dvsRef The switch to get portgroups for
    * @return Set of unique keys for the portgroup
    */
   private Set<String> extractPortgroupKeys(ManagedObjectReference dvsRef) throws Exception {
      PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(_dataService, dvsRef,
            "portgroup", DVPG_CLASS, DVPG_KEY);

      Set<String> currentPgKeys = new HashSet<String>();
      for (PropertyValue pv : result) {
         // Null and non-String values are skipped.
         if (pv.value != null && pv.value instanceof String) {
            currentPgKeys.add((String) pv.value);
         }
      }
      return currentPgKeys;
   }

   /**
    * Retrieves the names of the uplinks for the current switch
    * @param dvsRef The switch to get uplinks for
    * @return Set of uplink names for the switch
    */
   private Set<String> getUplinkNames(ManagedObjectReference dvsRef) throws Exception {
      ManagedObjectReference[] uplinks = 
            (ManagedObjectReference[]) QueryUtil.getProperty(_dataService, dvsRef,
            "config.uplinkPortgroup");
      // These are the names of the switch's uplink portgroups, not of its uplink ports.
      PropertyValue[] pv = QueryUtil.getProperty(_dataService, uplinks,
            "name");
      Set<String> result = new HashSet<String>();
      for (PropertyValue property : pv) {
         result.add((String) property.value);
      }
      return result;
   }

   /**
    * Builds the switch blob to restore using import spec
    * @param folderRef The destination folder
    * @param spec The action spec holding the attributes
    * @param bais The byte array input stream for the zip archive itself
    * @param envelope The metadata for the restore
    * @return Returns the Config object containing the blob data
    */
   private Config buildImportDvsConfig(ManagedObjectReference folderRef, DvsImportActionSpec spec,
         ByteArrayInputStream bais, EnvelopeType envelope) throws Exception {

       Config dvsConfig = extractSwitch(bais, envelope);
       // A datacenter is replaced by its network folder
       dvsConfig.container = obtainContainer(folderRef);
       return dvsConfig;
   }

   /**
    * Builds the switch blob to restore using applyConfig spec
    * @param folderRef The switch to restore
    * @param spec The action spec holding the attributes
    * @param bais The byte array input stream for the zip archive itself
    * @param envelope The metadata for the restore
    * @return Returns the Config object containing the blob data
    */
   private Config buildRestoreDvsConfig(ManagedObjectReference folderRef, DvsRestoreActionSpec spec,
         ByteArrayInputStream bais, EnvelopeType envelope) throws Exception {
      
      Config dvsConf = extractSwitch(bais, envelope);
      // Forcing the live uuid makes applyToEntitySpecified target this switch even when the
      // archive came from another one. getSwitchImportInfo flags that case as differentContextKey.
      String dvsUuid = (String) QueryUtil.getProperty(_dataService, folderRef,
            DVS_UUID);

      if (!dvsConf.key.equals(dvsUuid)) {
         // Overwrite the key from the archived one with the key of the
         // restored dvs from the VC.
         dvsConf.key = dvsUuid;
      }
      return dvsConf;
   }

   /**
    * Replaces the duplicate names for a dvs with the new name from the import wizard
    * @param spec The action spec
    * @param dvsConfig The blob file containing the dvs and uplink portgroups
    */
   private void fixDuplicateDvsName(DvsImportActionSpec spec, Config dvsConfig) {
      if (spec.infoSpec != null) {
         // The switch is renamed only when the info spec says the name exists; a null flag counts
         // as false.
         if (spec.infoSpec.nameAlreadyExists != null && spec.infoSpec.nameAlreadyExists) {
            dvsConfig.name = spec.infoSpec.newDvsName;
         }
      }
   }
   
   /**
    * Extracts all duplicated portgroups in the archive and replaces the names immediately.
    * @param envelope The restore metadata
    * @param folderRef The destination folder
    * @param excludeKeys The unique keys of the portgroups that should be skipped - usually the ones
    *                    that exist on the current folder
    */
   private void fixDuplicatePortgroupNames(EnvelopeType envelope, ManagedObjectReference folderRef,
         Set<String> excludeKeys)
         throws Exception {
      // make sure we are not conflicting restored dvpg names with
      // existing ones. do changes - unique names.
      Set<String> vcPortgroupNames = getVcPortgroupNames(folderRef);
      for (DistributedPortGroupType dvpg :
            envelope.getDistributedPortGroupSection().getDistributedPortGroup()) {

         // Replace the unescaped names that are already on the VC with a replacement name
         String unescaptedDvpgName = MixedUtil.unescapeVimEntityNameSpecialChars(dvpg.getName());
         // Names are compared unescaped. Keys in excludeKeys keep their archived names even when
         // those names clash.
         if (vcPortgroupNames.contains(unescaptedDvpgName) && !excludeKeys.contains(dvpg.getId())) {
            String name = buildObjectName(unescaptedDvpgName, vcPortgroupNames);
            // The new name is added to the set, so two archived portgroups with the same clashing
            // name get different suffixes, such as "PG (1)" and "PG (2)".
            vcPortgroupNames.add(name);
            dvpg.setName(name);
         }
      }
   }
   
   /**
    * Retrieves the dvs manager service for a server guid.
    * 
    * @param serverGuid The server guid to retrieve managed object reference for
    * @return A DistributedVirtualSwitchManager object reference
    */
   private DistributedVirtualSwitchManager getDvsManager(String serverGuid) throws Exception {
      DistributedVirtualSwitchManager dvsManager = 
            (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(
            VimSessionUtil.getService(serverGuid).getServiceInstanceContent().dvSwitchManager);
      return dvsManager;
   }

   /**
    * Extracts the switch's binary data from the zip archive including metadata
    * @param bais The byte stream to read the data from
    * @param envelope The metadata for the restore
    * @return returns the Config file containing configuration and metadata information
    */
   private Config extractSwitch(ByteArrayInputStream bais, EnvelopeType envelope)
         throws Exception {
      // The switch entry's href names its zip entry. The name, the key (the uuid) and the config
      // version come from the envelope.
      Config dvsConfig = extractConfig(bais,
            ((FileType) envelope.getDistributedSwitchSection().getDistributedSwitch()
                  .getFileRef()).getHref());
      dvsConfig.entityType = EntityType.distributedVirtualSwitch.toString();
      dvsConfig.name = envelope.getDistributedSwitchSection().getDistributedSwitch().getName();
      dvsConfig.key = envelope.getDistributedSwitchSection().getDistributedSwitch().getUuid();
      dvsConfig.configVersion = envelope.getDistributedSwitchSection()
            .getDistributedSwitch().getConfigVersion();
      return dvsConfig;
   }

   /**
    * Waits for a task to complete and returns its result
    * 
    * @param task The task to wait for
    * @return The result of the task
    */
   private Object waitTask(ManagedObjectReference task) throws Exception {

      // Only references of type Task are monitored. Anything else is rejected with
      // IllegalArgumentException before any waiting.
      if (Task.class.getSimpleName().equals(task.getType())) {
         TaskInfo info = _taskMonitor.monitorTask(task);
         if (info.error != null) {
            // A failed task surfaces as its own fault, so callers see the server's error rather
            // than an empty result.
            throw info.error;
         }
         // Returned as-is. Callers cast it to the result type of the operation they started.
         return info.result;
      } 
      
      throw new IllegalArgumentException("Argument is not a task!");
   }

   /**
    * Extracts all portgroups from the archived zip package
    * @param bais The byte stream to read the data from
    * @param envelope The metadata for the restore
    * @param includeUplinkPortgroups Enables extraction of uplink portgroups
    * @return An array of portgroup blobs read from the archive
    */
   private Config[] extractPortgroups(ByteArrayInputStream bais, EnvelopeType envelope,
         Boolean includeUplinkPortgroups) throws Exception {
      Collection<Config> config = new ArrayList<Config>();
      for (DistributedPortGroupType dvpg : envelope.getDistributedPortGroupSection()
            .getDistributedPortGroup()) {

         // skip uplink portgroups unless requested
         if (PortGroupType.UPLINK == dvpg.getType()
               && !includeUplinkPortgroups) {
            continue;
         }
         FileType file = (FileType) dvpg.getFileRef();
         Config currentConfig = extractConfig(bais, file.getHref());
         currentConfig.entityType = EntityType.distributedVirtualPortgroup.toString();
         currentConfig.name = dvpg.getName();
         currentConfig.key = dvpg.getId();
         currentConfig.configVersion = dvpg.getConfigVersion();

         config.add(currentConfig);
      }
      return config.toArray(new Config[config.size()]);
   }

   /**
    * Retrieves a set of VC switch portgroup names.
    * @param folderRef The folder in which the portgroup should be inserted. If the
    *                  folder is a valid switch context object, use the parent network folder.
    * @return A set of portgroup names that currently exist on the given folder or datacenter.
    */
   private Set<String> getVcPortgroupNames(ManagedObjectReference folderRef) throws Exception {

      Set<String> vcPortgroupNames = new HashSet<String>();
      // Only a reference whose type name is exactly DistributedVirtualSwitch is swapped for its
      // parent before the lookup.
      if (DistributedVirtualSwitch.class.getSimpleName().equals(folderRef.getType())) {
         folderRef = (ManagedObjectReference) QueryUtil.getProperty(
               _dataService, folderRef, "parent");
      }
      folderRef = DvsUtil.getDatacenterMor(_dataService, folderRef);
      folderRef = DvsUtil.getVCFolderMorForDc(_dataService, folderRef);
      vcPortgroupNames.addAll(
            DvsUtil.getPortGroupNamesForFolder(_dataService, folderRef, true));
      return vcPortgroupNames;
   }

   /*
    * Checks if the configspec doesn't contain anything to be applied
    */
   private boolean isEmpty(DistributedVirtualPortgroup.ConfigSpec spec) {
      // Every field must be unset for the spec to count as empty; one set field makes it
      // non-empty.
      boolean result = true;

      // autoExpand set to false counts as no change; only true is a difference. String fields
      // count as unset when null or "".
      result &= spec.autoExpand == null || !spec.autoExpand;
      result &= spec.defaultPortConfig == null;
      result &= spec.description == null;
      result &= StringUtils.isEmpty(spec.name);
      result &= spec.numPorts == null;
      result &= spec.policy == null;
      result &= StringUtils.isEmpty(spec.portNameFormat);
      result &= StringUtils.isEmpty(spec.type);
      result &= spec.vendorSpecificConfig == null;
      result &= spec.scope == null;

      return result;
   }
   
   /**
    * Extracts the archive metadata envelope from the byte stream
    * @param bais The byte stream to read the data from
    * @return The envelope of the archive object
    */
   private EnvelopeType unmarshallEnvelope(ByteArrayInputStream bais) throws Exception {
      // get the metadata
      EnvelopeType envelope = null;
      ZipEntry entry = null;
      ZipInputStream zis = new ZipInputStream(bais);
      while ((entry = zis.getNextEntry()) != null) {
         // Only the first entry named META-INF/data.xml is parsed. The loop stops after it and
         // reads no later entries.
         if (METADATA_FILENAME.equals(entry.getName())) {

            // Here we have to setup a parser in order to control various XML features from
            // being exploited.
            XMLReader xmlReader = _saxParserFactory.newSAXParser().getXMLReader();
            // These settings stop the metadata XML from declaring a DOCTYPE or loading external
            // entities or DTDs. Parsing then uses only the bytes inside this entry.
            xmlReader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            xmlReader.setFeature(DISALLOW_DOCTYPE_DECL, true);
            xmlReader.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            xmlReader.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
            xmlReader.setFeature(LOAD_EXTERNAL_DTD, false);

            SAXSource source = new SAXSource(xmlReader, new InputSource(zis));

            try {
               JAXBElement<EnvelopeType> element =
                     (JAXBElement<EnvelopeType>) _unmarshaller.unmarshal(source);
               envelope = element.getValue();
               zis.close();
               // Rewinding lets this same stream be read again. extractConfig and extractSwitch
               // each open a fresh ZipInputStream on it and expect to start at the archive's first
               // byte. Closing the zip stream just before does not prevent this, because closing a
               // ByteArrayInputStream has no effect.
               bais.reset();

            } catch (Exception ex) {
               _logger.error(ex.getMessage());
               // A metadata entry that fails to unmarshal is reported with the same localized
               // message as a missing one. The cause is only logged.
               throw new Exception(Util.getLocalizedString("cbr.noEnvelopeDetected"));
            }
            break;
         }
      }

      // Reached when no entry carries the metadata name.
      if (envelope == null) {
         throw new Exception(Util.getLocalizedString("cbr.noEnvelopeDetected"));
      }

      return envelope;
   }

   /**
    * Extracts the configuration blob from the restore archive.    
    * @param bais The byte stream to read the data from
    * @param filePath The file to locate in the archive
    * @return The dvs/dvpg configuration blob
    */
   private Config extractConfig(ByteArrayInputStream bais, String filePath)
         throws Exception {
      // extract entry
      Config config = new Config();
      ZipEntry entry = null;
      ZipInputStream zis = new ZipInputStream(bais);
      while ((entry = zis.getNextEntry()) != null) {
         if (filePath.equals(entry.getName())) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the entry one byte at a time. ZipInputStream reports 0 from available() only
            // once the end of the entry has been reached.
            while (zis.available() != 0) {
               int value = zis.read();
               // available() stays non-zero until the end of the entry has been read
               if (value != -1) {
                  baos.write(value);
               }
            }
            config.configBlob = new BinaryImpl(baos.toByteArray());
            baos.close();
            zis.close();
            // Same rewind as after the envelope is read, so the next extractConfig call on this
            // stream sees the whole archive again.
            bais.reset();
            break;
         }
      }
      // If no entry has the given path, the Config is returned with no blob assigned.
      return config;
   }
   
   /**
    * Writes the binary data and metadata for a portgroup/dvs into the envelope object
    * @param dvsRef The parent switch object
    * @param pvlanEntries The private vlan map entries
    * @param vlanTypeCache Cache for vlan objects
    * @param factory The object factory for converting model objects to xml nodes
    * @param envelope The environment envelope to update
    * @param config The current file data to add
    * @param entryName The name of the archived entry
    * @param portGroups Portgroup cache keyed by dvpg key
    * @param uplinkNames The names used for uplink portgroups
    * @param fileIndex The index of the current file in the envelope
    */
   private void writeMetadata(ManagedObjectReference dvsRef, 
         VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanEntries,
         Map<String, Object> vlanTypeCache, ObjectFactory factory, EnvelopeType envelope,
         Config config, String entryName, Map<String, Map<String, Object>> portGroups,
         Set<String> uplinkNames, int fileIndex) throws Exception {

      FileType file = createFileType(factory, fileIndex, entryName);
      envelope.getReferences().getFile().add(file);
      
      if (ENTITY_TYPE_DVPG.equals(config.entityType)) {
         DistributedPortGroupType dvpg = factory.createDistributedPortGroupType();
         dvpg.setId(config.key);
         dvpg.setFileRef(file);
         dvpg.setName(config.name);
         dvpg.setConfigVersion(config.configVersion);
         
         // Every exported portgroup key is present here, because the selection set was built from
         // this map's keys.
         Map<String, Object> properties = portGroups.get(config.key);
         dvpg.setBinding(getBinding((String) properties.get(DVPG_CONFIGTYPE)));
         dvpg.setAllocation(((Boolean) properties.get(DVPG_AUTOEXPAND)).booleanValue()
               ? PortAllocation.ELASTIC : PortAllocation.FIXED);
         
         // The uplink names are compared against the unescaped portgroup name.
         String unescapedPortgroupName = MixedUtil.unescapeVimEntityNameSpecialChars(dvpg.getName());
         // A portgroup is marked as uplink only if its unescaped name equals the name of one of
         // the switch's uplink portgroups.
         dvpg.setType(uplinkNames.contains(unescapedPortgroupName)
               ? PortGroupType.UPLINK : PortGroupType.STANDARD);

         VmwareDistributedVirtualSwitch.VlanSpec vlanSpec = 
               (VmwareDistributedVirtualSwitch.VlanSpec) properties.get(DVPG_VLAN);
         dvpg.setVlanRef(createVlanType(factory, envelope.getVlanSection(), vlanTypeCache,
               pvlanEntries, vlanSpec));

         envelope.getDistributedPortGroupSection().getDistributedPortGroup().add(dvpg);
      } else {
         // Every Config that is not a portgroup is described as the switch. The section holds one
         // switch, which is set on each such call.
         DistributedSwitchType dvsType = factory.createDistributedSwitchType();
         dvsType.setVersion((String) QueryUtil.getProperty(_dataService, dvsRef, DVS_VERSION));
         dvsType.setId(dvsRef.getValue());
         // Restore reads the uuid, not the id above, as the switch key.
         dvsType.setUuid((String) QueryUtil.getProperty(_dataService, dvsRef, DVS_UUID));
         dvsType.setConfigVersion(config.configVersion);
         dvsType.setFileRef(file);
         dvsType.setName(config.name);
         
         setNumberOfNetworkResourcePoolsAndLags(dvsRef, dvsType);

         String[] uplinks = (String[])
               QueryUtil.getProperty(_dataService, dvsRef, DVS_UPLINK_NAMES);
         // This is the number of uplink port names, or 0 when the property is missing.
         dvsType.setNumberOfUplinks((short) ((uplinks != null) ? uplinks.length : 0));

         envelope.getDistributedSwitchSection().setDistributedSwitch(dvsType);
      }
   }

   /**
    * Retrieves the number of lags and the network resource pools for the current switch object
    * @param dvsRef The switch to get information about its resources
    * @param dvsType The object storage for the result
    */
   private void setNumberOfNetworkResourcePoolsAndLags(ManagedObjectReference dvsRef,
         DistributedSwitchType dvsType) throws Exception {
      // get network resource pools and set number of lags
      long numberOfResourcePools = 0;
      long numberOfLags = 0;
      PropertyValue[] nrpProps =
            QueryUtil.getProperties(_dataService, dvsRef,
                  new String[] { DVS_NRP_V2, DVS_NRP_V3, DVS_NRP_VERSION, DVS_LAGS });

      if (!ArrayUtils.isEmpty(nrpProps)) {
         // read and setup all info
         Integer nrpVersion = null;
         NetworkResourcePool[] nrpV2 = null;
         VmVnicNetworkResourcePool[] nrpV3 = null;
         VmwareDistributedVirtualSwitch.LacpGroupConfig[] lacpGroupConfigs = null;
         for (PropertyValue propertyValue : nrpProps) {
            // Properties may come back in any order, so each one is matched by name.
            if (propertyValue != null) {
               if (DVS_NRP_VERSION.equals(propertyValue.propertyName)) {
                  nrpVersion = (Integer) propertyValue.value;
               } else if (DVS_NRP_V3.equals(propertyValue.propertyName)) {
                  nrpV3 = (VmVnicNetworkResourcePool[]) propertyValue.value;
               } else if (DVS_NRP_V2.equals(propertyValue.propertyName)) {
                  nrpV2 = (NetworkResourcePool[]) propertyValue.value;
               } else if (DVS_LAGS.equals(propertyValue.propertyName)) {
                  lacpGroupConfigs =
                        (VmwareDistributedVirtualSwitch.LacpGroupConfig[]) propertyValue.value;
               }
            }
         }
         
         // Version 3 or higher counts the VM vNIC pools, and version 2 counts the
         // networkResourcePool array. Any other or missing version leaves the count at 0. For
         // example, version 3 with 4 vNIC pools and 8 older pools gives 4.
         if (nrpVersion != null) {
            if (nrpVersion.intValue() >= 3) {
               if (nrpV3 != null) {
                  numberOfResourcePools = nrpV3.length;
               }
            } else if (nrpVersion.intValue() == 2) {
               if (nrpV2 != null) {
                  numberOfResourcePools = nrpV2.length;
               }
            }
         }

         if (lacpGroupConfigs != null) {
            numberOfLags = lacpGroupConfigs.length;
         }
      }
      dvsType.setNumberOfResourcePools(numberOfResourcePools);
      dvsType.setNumberOfLags(numberOfLags);
   }

   /**
    * Returns the current portgroup type as internal model
    * @param configType The configtype of the archived item
    * @return Enum representation for the internal model library
    */
   private PortGroupBinding getBinding(String configType) {
      // This is the inverse of the mapping in getPortgroupImportInfo. valueOf throws for null or
      // for a name that is not a PortgroupType constant.
      switch (PortgroupType.valueOf(configType)) {
      case earlyBinding:
         return PortGroupBinding.STATIC;
      case ephemeral:
         return PortGroupBinding.EPHEMERAL;
      case lateBinding:
         return PortGroupBinding.DYNAMIC;
      default:
         return null;
      }
   }

   /**
    * Creates a configuration selection set required for exporting distributed object configuration
    * @param spec The export spec
    * @param dvsUuid The dvs key
    * @param portGroups The portgroup list
    * @return A set of selections for the current export
    */
   private SelectionSet[] createSelectionSet(DvsExportSpec spec, String dvsUuid,
         Map<String, Map<String, Object>> portGroups) {
      Collection<SelectionSet> selection = new ArrayList<SelectionSet>();
      // The switch selection always comes first. A portgroup selection is added only when at least
      // one portgroup key remains.
      selection.add(new DistributedVirtualSwitchSelection(dvsUuid));
      if (portGroups != null && portGroups.size() > 0) {
         selection.add(new DistributedVirtualPortgroupSelection(dvsUuid,
               portGroups.keySet().toArray(new String[portGroups.size()])));
      }
      return selection.toArray(new SelectionSet[selection.size()]);
   }

   /**
    * Writes the binary data for an entity to the zip archive.
    * @param zos The outputstream to write the data to
    * @param entryName The name of the archived entry in the stream
    * @param entryData The contents of the config file entry
    */
   private void writeEntry(ZipOutputStream zos, String entryName, byte[] entryData)
         throws Exception {
      zos.putNextEntry(new ZipEntry(entryName));
      zos.write(entryData);
   }

   /**
    * Creates the id and binding information for the file metadata for the environment
    * @param factory The object factory
    * @param index The index of the current file in the fileset
    * @param entryName The name of the archived entry in the stream
    * @return An xml node for the file metadata
    */
   private FileType createFileType(ObjectFactory factory, int index, String entryName) {
      FileType file = factory.createFileType();
      file.setId(FILE_ID_PREFIX + index);
      file.setHref(entryName);
      return file;
   }

   /**
    * Creates a vlan object for the metadata
    * @param factory The factory object for converting model to xml
    * @param vlanSection The vlan metadata section of the environment
    * @param vlanTypeCache Internal cache of created vlan objects to avoid duplicates
    * @param pvlanEntries List of known pvlan entries
    * @param vlanSpec The vlan specification contents
    * @return Different types of vlan node objects serialized in the XML
    */
   private Object createVlanType(ObjectFactory factory, VlanSectionType vlanSection,
         Map<String, Object> vlanTypeCache, VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanEntries,
         VmwareDistributedVirtualSwitch.VlanSpec vlanSpec) {

      if (vlanSpec == null) {
         return null;
      }

      // Keys identify a VLAN setting, so portgroups that share it reuse one node. For example,
      // primary 100 with secondary 101 gives "private_100_101".
      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
         String key = null;
         // find secondary entry
         for (VmwareDistributedVirtualSwitch.PvlanMapEntry entry : pvlanEntries) {
            // The first map entry whose secondary id equals the spec's pvlan id is used.
            if (entry.secondaryVlanId == ((VmwareDistributedVirtualSwitch.PvlanSpec) vlanSpec).pvlanId) {
               key = new StringBuilder("private_").append(entry.primaryVlanId).append('_')
                     .append(entry.secondaryVlanId).toString();
               if (vlanTypeCache.containsKey(key)) {
                  return vlanTypeCache.get(key);
               }

               PrivateVlanType pvlanType = factory.createPrivateVlanType();
               pvlanType.setId(key);
               pvlanType.setPrimary(entry.primaryVlanId);
               pvlanType.setSecondary(entry.secondaryVlanId);

               switch (VmwareDistributedVirtualSwitch.PvlanPortType.valueOf(entry.pvlanType)) {
               case community:
                  pvlanType.setPvlanType(PvlanPortType.COMMUNITY);
                  break;
               case isolated:
                  pvlanType.setPvlanType(PvlanPortType.ISOLATED);
                  break;
               case promiscuous:
                  pvlanType.setPvlanType(PvlanPortType.PROMISCUOUS);
                  break;
               default:
                  break;
               }
               vlanTypeCache.put(key, pvlanType);
               vlanSection.getPrivateVlan().add(pvlanType);

               return pvlanType;
            }
         }

         // Reached only when no entry matched, since a match returns. The portgroup then gets no
         // VLAN reference.
         if (key == null) {
            _logger.warn("Secondary pvlan id not found in the dvs configuration!");
            return null;
         }
      }

      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         StringBuilder sb = new StringBuilder("trunk_");
         for (NumericRange range : ((VmwareDistributedVirtualSwitch.TrunkVlanSpec) vlanSpec).vlanId) {
            sb.append(range.start).append("-").append(range.end).append('_');
         }
         // Ranges 10-20 and 30-40 give "trunk_10-20_30-40_". The same ranges in another order give
         // a different key and a separate node.
         String key = sb.toString();

         if (vlanTypeCache.containsKey(key)) {
            return vlanTypeCache.get(key);
         }

         VlanTrunkType vlanTrunkedType = factory.createVlanTrunkType();
         vlanTrunkedType.setId(key);
         for (NumericRange range : ((VmwareDistributedVirtualSwitch.TrunkVlanSpec) vlanSpec).vlanId) {
            VlanTrunkRangeType rangeType = factory.createVlanTrunkRangeType();
            rangeType.setStart(range.start);
            rangeType.setEnd(range.end);
            vlanTrunkedType.getVlanTrunkRange().add(rangeType);
         }
         vlanTypeCache.put(key, vlanTrunkedType);
         vlanSection.getVlanTrunk().add(vlanTrunkedType);

         return vlanTrunkedType;
      }

      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         // For example, VLAN 5 gives "access_5".
         String key = "access_" + ((VmwareDistributedVirtualSwitch.VlanIdSpec) vlanSpec).vlanId;

         if (vlanTypeCache.containsKey(key)) {
            return vlanTypeCache.get(key);
         }

         VlanAccessType vlanAccType = factory.createVlanAccessType();
         vlanAccType.setVlan((((VmwareDistributedVirtualSwitch.VlanIdSpec) vlanSpec).vlanId));
         vlanAccType.setId(key);

         vlanTypeCache.put(key, vlanAccType);
         vlanSection.getVlanAccess().add(vlanAccType);
         return vlanAccType;
      }

      // Any other VlanSpec subtype yields no VLAN reference.
      return null;
   }

   /**
    * Creates a new environment envelope for the archive
    * @param factory The factory object for creating model to xml object conversion
    * @return Root node for the XML hierarchy for the envelope
    */
   private EnvelopeType createEnvelopeType(ObjectFactory factory, String description)
         throws Exception {
      // validate the characters of the description
      validateDescription(description);

      AnnotationSectionType annotation = factory.createAnnotationSectionType();
      annotation.setAnnotation(description);
      annotation.setCreateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(
            new GregorianCalendar()));

      // All sections are created up front, empty, so writeMetadata can add to them without null
      // checks.
      EnvelopeType envelope = factory.createEnvelopeType();
      envelope.setAnnotationSection(annotation);
      envelope.setReferences(factory.createReferencesType());
      envelope.setDistributedSwitchSection(factory.createDistributedSwitchSectionType());
      envelope.setDistributedPortGroupSection(factory.createDistributedPortGroupSectionType());
      envelope.setVlanSection(factory.createVlanSectionType());

      return envelope;
   }
   
   /**
    * Validates the description field against invalid characters and throws an exception if invalid.
    * @param description the description string to validate
    * @throws InvalidDescriptionContentException if invalid characters are detected
    */
   private void validateDescription(String description) throws InvalidDescriptionContentException {
      int index = XmlUtil.validateAllowedCharacters(description);

      // -1 means every character is allowed. Otherwise the offending character and its position go
      // into the message.
      if (index != -1) {
         throw new InvalidDescriptionContentException(description.charAt(index), index);
      }
   }

   /**
    * Converts a dvs config blob to byte array
    * @param config The configuration blob for the switch
    * @return Byte array representation for the config file
    */
   private byte[] configToByteArray(Config config) throws IOException {
      return config.configBlob.asArray();
   }
   
   /**
    * Builds the archive entry name for the blob
    * @param dvsUuid The switch uuid to get the configuration archive for
    * @param config The environment resource configuration
    * @return The name of the archived entry for the current item
    */
   private String buildEntryName(String dvsUuid, Config config) {

      // form the root level path for the objects
      StringBuilder sb = new StringBuilder(OBJECTS_PATH_PREFIX);

      // Switch uuid "u" gives "data/u.bak" and portgroup key "k" gives "data/k.bak". Any other
      // entity type gives "data/.bak".
      if (ENTITY_TYPE_DVS.equals(config.entityType)) {
         sb.append(dvsUuid);

      } else if (ENTITY_TYPE_DVPG.equals(config.entityType)) {
         sb.append(config.key);
      }

      return sb.append(FILE_EXT).toString();
   }

   /**
    * Generates a name for the object, made of its name and a numbered suffix, that is not contained
    * in the list of other names.
    * 
    * @param objectName
    *           the name of the object we intend to add to the server
    * @param currentNames
    *           the names currently in use
    * @return a unique name with a numbered suffix
    */
   private String buildObjectName(String objectName, Set<String> currentNames) throws Exception {

      // generate a special extension to the name which makes the name unique. This will be appended
      // to the name
      for (long index = 1; index < Long.MAX_VALUE; ++index) {

         // generate an appendable extension of the new object
         StringBuilder sb = new StringBuilder(" (").append(index).append(")");
         String result;

         // If we would exceed the limit, we need to truncate the name - keeping the extension
         if (objectName.length() + sb.length() > ENTITY_LENGTH_MAX) {
            result = new StringBuilder(objectName.substring(0, ENTITY_LENGTH_MAX - sb.length()))
                  .append(sb).toString();
         } else {
            result = new StringBuilder(objectName).append(sb).toString();
         }
   
         // Check for duplication in the current object names on the server
         if (!currentNames.contains(result)) {
            return result;
         }
      }
   
      // All suffixes are already in use
      throw new IllegalStateException("No available portgroup name detected!");
   }
   
   /**
    * Retrieves the dvs manager service for the server of the given object.
    * @param serverGuid the reference for the object to get the manager from
    * @return a dvs manager reference for the current context
    */
   private DistributedVirtualSwitchManager acquireDvsManager(ManagedObjectReference serverGuid)
         throws Exception {
      // Same lookup as getDvsManager, taking the server guid from the given reference.
      return (DistributedVirtualSwitchManager)
            ManagedObjectUtil.getManagedObject(
                  VimSessionUtil.getService(serverGuid.getServerGuid()).
                  getServiceInstanceContent().dvSwitchManager);
   }

   /**
    * Figures out the dvs container: the network folder for a datacenter, otherwise the object itself
    * @param dvsObject The object context to retrieve the container for
    * @return The container reference.
    */
   private ManagedObjectReference obtainContainer(ManagedObjectReference dvsObject)
         throws Exception {
      // Only a datacenter is replaced. Folders and any other type are returned as given.
      if (Datacenter.class.getSimpleName().equals(dvsObject.getType())) {
         Datacenter datacenter = (Datacenter) ManagedObjectUtil.getManagedObject(dvsObject);
         return datacenter.getNetworkFolder();
      }
      return dvsObject;
   }
   
   /**
    * Extracts necessary data for portgroups from the current vCenter instance.
    * @param dvsRef The dvs to get portgroup information for
    * @param constraint The portgroups to retrieve. If null, none will be returned
    * @return A map containing the portgroup information.
    */
   private Map<String, Map<String, Object>> retrievePortgroupsData(
         ManagedObjectReference dvsRef, Constraint constraint)
         throws Exception {
      // Data structure for the dvpg's keyed by dvpg key -> (property name -> property value)
      Map<String, Map<String, Object>> portGroups = new HashMap<String, Map<String, Object>>();

      // A null constraint returns an empty map, which limits the export to the switch alone.
      if (constraint != null) {
         QuerySpec qs = QueryUtil.buildQuerySpec(
               constraint,
               new String[] {
                     DVPG_KEY,
                     DVPG_NAME,
                     DVPG_CONFIGTYPE,
                     DVPG_AUTOEXPAND,
                     DVPG_VLAN,
                     DVPG_BACKING_TYPE
               });

         ResultSet data = QueryUtil.getData(_dataService, qs);
         for (ResultItem item : data.items) {
            String dvpgKey = null;
            Map<String, Object> properties = new HashMap<String, Object>();
            boolean allowedBackingType = true;

            for (int i = 0; i < item.properties.length; i++) {
               if (DVPG_BACKING_TYPE.equals(item.properties[i].propertyName)) {
                  // NSX-backed portgroups are dropped from the map, so they are never selected for
                  // export.
                  allowedBackingType = !DistributedVirtualPortgroup.BackingType.nsx
                        .toString().equals(item.properties[i].value);
               }

               // The key becomes the outer map key and is not stored in the property map.
               // writeMetadata later looks properties up by that key.
               if (DVPG_KEY.equals(item.properties[i].propertyName)) {
                  dvpgKey = (String) item.properties[i].value;
               } else {
                  properties.put(item.properties[i].propertyName, item.properties[i].value);
               }
            }

            if (allowedBackingType) {
               portGroups.put(dvpgKey, properties);
            }
         }
      }
      return portGroups;
   }

   /**
    * Exception used to mark an error when the user wanted to perform invalid export.
    */
   private static final class InvalidDescriptionContentException extends Exception {
      private static final long serialVersionUID = 1L;
      private static final String XML_INVALID_CHAR = "export.xml.invalidCharacter";

      InvalidDescriptionContentException(int codepoint, int index) {
         // The position is 1-based, so index 4 is reported as position 5.
         super(String.format(Util.getLocalizedString(XML_INVALID_CHAR), codepoint, index + 1));
      }
   }

   private static final class ExportException extends Exception {
      private static final long serialVersionUID = 1L;
      private static final String EXPORT_ERROR = "export.generalError";

      ExportException() {
         super(Util.getLocalizedString(EXPORT_ERROR));
      }
   }
}
