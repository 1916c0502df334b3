/*
 * Turns the VSAN capabilities of a storage-policy rule set into an ordered list of localized
 * label/value rows (PropertyData) for display. getVsanRuleProperties first calls
 * getCapabilityDataFromRuleSet, which builds defaults from the VSAN entry of the namespace
 * metadata and then overrides them with values found in the rule-set capability instances. From
 * which capabilities are present, and not only from their values, it works out whether the rules
 * describe a stretched cluster, nested fault domains or a dual-host two-node cluster.
 * Data-protection settings are added last by addVsanDpCapabilities. The resulting
 * VsanCapabilitiesData is the only state shared between the steps: each row formatter reads it,
 * and metadata checks or caller-supplied flags decide which optional rows appear. Without VSAN
 * metadata no data is built and the returned list is empty.
 */
package com.vmware.vsphere.client.spbm.impl.formatters;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vsphere.client.spbm.data.NamespaceCapabilityMetadata;
import com.vmware.vsphere.client.spbm.data.profile.content.PropertyData;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to format VSAN capabilities.
 */
public class VsanCapabilitiesFormatter {

   /**
    * Used both as the key into the namespace metadata map and as the namespace that VSAN-only
    * capability lookups assume.
    */
   public static final String VSAN_NAMESPACE = "VSAN";
   /**
    * Read cache reservation is stored as an integer scaled by this factor. For example, a raw
    * 25000 divides to 2.5000, which is then displayed as 2.
    */
   public static final int VMWARE_VSAN_CACHE_RESERVATION_SCALE_FACTOR = 10000;
   /**
    * Number of decimal places kept when dividing by the scale factor, before the value is
    * truncated to an int for display.
    */
   public static final int VMWARE_VSAN_CACHE_RESERVATION_PRECISION = 4;
   /**
    * Capability ids are matched exactly, and case-sensitively, against CapabilityInstance.id.id in
    * the rule set and CapabilityMetadata.id.id in the metadata.
    */
   public static final String CACHE_RESERVATION_CAPABILITY = "cacheReservation";
   private static final String SUBFAILURES_TO_TOLERATE_CAPABILITY = "subFailuresToTolerate";
   private static final String LOCALITY_CAPABILITY = "locality";
   private static final String REPLICA_PREFERENCE_CAPABILITY = "replicaPreference";
   private static final String CHECKSUM_DISABLED_CAPABILITY = "checksumDisabled";
   private static final String IOPS_LIMIT_CAPABILITY = "iopsLimit";
   private static final String PRIMARY_TO_TOLERATE_CAPABILITY = "hostFailuresToTolerate";
   private static final String STRIPE_WIDTH_CAPABILITY = "stripeWidth";
   private static final String OBJECT_SPACE_RESERVATION_CAPABILITY = "proportionalCapacity";
   private static final String FORCE_PROVISIONING_CAPABILITY = "forceProvisioning";
   private static final String LOWER_FAILURE_DOMAIN_SCOPE_CAPABILITY = "lowerFailureDomainScope";

   private static final String LOCALITY_NONE = "None";
   /**
    * Compared with locality only when the effective failures to tolerate is 0, to choose the "none
    * with host affinity" wording.
    */
   private static final String LOCALITY_HOST_LOCAL = "HostLocal";
   /**
    * These two locality values select the primary or secondary site-tolerance wording when
    * primaryFtt is 0. Any other non-empty locality falls through to the generic stretched-cluster
    * wording.
    */
   private static final String LOCALITY_PRIMARY = "Preferred Fault Domain";
   private static final String LOCALITY_SECONDARY = "Secondary Fault Domain";
   private static final String RAID1 = "RAID-1 (Mirroring) - Performance";
   /**
    * A replicaPreference equal to this exact string switches the failures-to-tolerate text to
    * erasure-coding wording.
    */
   private static final String RAID5 = "RAID-5/6 (Erasure Coding) - Capacity";
   /**
    * Ids of the data-protection capabilities. Their nested property instances, named by the
    * constants below, are read by addVsanDpCapabilities.
    */
   private static final String LOCAL_PROTECTION_CAPABILITY = "localProtection";
   private static final String ARCHIVAL_PROTECTION_CAPABILITY = "archivalProtection";
   private static final String REMOTE_PROTECTION_CAPABILITY = "remoteProtection";
   private static final String LOCAL_SNAPSHOT_FREQUENCY_CAPABILITY = "localSnapshotFrequency";
   private static final String LOCAL_QUIESCE_EVERY_MTH_CAPABILITY = "localQuiesceEveryMth";
   private static final String LOCAL_INSTANCES_RETAIN_CAPABILITY = "localInstancesRetained";
   private static final String ARCHIVAL_ARCHIVE_ONLY_QUIESCED_CAPABILITY = "archivalArchiveOnlyQuiesced";
   private static final String ARCHIVAL_ARCHIVE_MTH_CAPABILITY = "archivalArchiveMth";
   private static final String ARCHIVAL_RECENT_RESTORE_POINTS_CAPABILITY = "archivalRecentRestorePoints";
   private static final String REMOTE_RPO_CAPABILITY = "remoteRpo";
   private static final String REMOTE_INSTANCES_RETAINED_CAPABILITY = "remoteInstancesRetained";
   private static final String REMOTE_POLICY_TAG_CAPABILITY = "remotePolicyTag";

   // vsan encryption, space efficiency and storage tier
   public static final String DATA_SERVICE_POLICY_ID = "dataService";
   /**
    * Unlike most capabilities, these two group several properties under one capability id, so
    * their values are read with the three-argument getCapabilityValue using separate capability
    * and property ids.
    */
   public static final String STORAGE_TYPE_POLICY_ID = "storageType";
   public static final String DATASTORE_SPACE_EFFICIENCY_CAPABILITY = "datastoreSpaceEfficiency";
   public static final String DATASTORE_ENCRYPTION_CAPABILITY = "dataAtRestEncryption";
   /**
    * Same string as STORAGE_TYPE_POLICY_ID, so the storage tier is the "storageType" property
    * inside the "storageType" capability.
    */
   public static final String DATASTORE_STORAGE_TIER_CAPABILITY = "storageType";
   /**
    * Space-efficiency and storage-tier values are matched exactly in switch statements. Any value
    * not listed here is displayed with the "any" wording.
    */
   public static final String DATASTORE_SPACE_EFFICIENCY_DEDUP_AND_COMPRESSION = "DedupAndCompression";
   public static final String DATASTORE_SPACE_EFFICIENCY_COMPRESSION = "CompressionOnly";
   public static final String DATASTORE_SPACE_EFFICIENCY_NONE = "NoSpaceEfficiency";
   public static final String DATASTORE_STORAGE_TIER_ALL_FLASH = "Allflash";
   public static final String DATASTORE_STORAGE_TIER_HYBRID = "Hybrid";
   /**
    * Compared case-insensitively with lowerFailureDomainScope. A match means subFailuresToTolerate
    * describes a dual-host two-node cluster, not a stretched cluster or nested fault domains.
    */
   public static final String DUAL_HOST_MIRRORING_TWO_NODE_CLUSTER = "Disk";

   // vc attributes
   public static final String IS_VSAN_NESTED_FDS_SUPPORTED_PROPERTY = "isVsanNestedFdsSupported";
   public static final String IS_VSAN_HCI_MESH_POLICY_SUPPORTED_PROPERTY = "isVsanHciMeshPolicySupported";

   /**
    * Checks if passed namespace is VSAN namespace.
    */
   public static boolean isVsanNamespace(String namespace) {
      // The constant is the receiver of equals, so a null namespace returns false instead of
      // throwing.
      return VSAN_NAMESPACE.equals(namespace);
   }

   /**
    * @param capabilityInstances
    *           capability instances from constraints
    * @param namespaceMetadata
    *           namespace metadata
    * @return false if each capability from the ruleSet is contained in the
    *         metadata; true, otherwise.
    */
   public static boolean hasMissingMetadata(List<CapabilityInstance> capabilityInstances,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      // With no capability instances nothing can be missing, even when the metadata is null.
      if (capabilityInstances == null || capabilityInstances.size() == 0) {
         return false;
      }

      // Capability instances exist but there is no metadata at all, so every one of them is
      // missing.
      if (namespaceMetadata == null || namespaceMetadata.size() == 0) {
         return true;
      }

      for (CapabilityInstance capInstance : capabilityInstances) {
         // Each instance is checked under its own namespace, not only VSAN. The first miss ends
         // the scan.
         if (!containsCapability(namespaceMetadata, capInstance.id.id, capInstance.id.namespace)) {
            return true;
         }
      }

      return false;
   }

   /**
    * @param namespaceMetadata
    *           namespace metadata
    * @param capability
    *           non-null capability
    * @return true, if the metadata contains specified capability; false,
    *         otherwise.
    */
   static boolean containsCapability(Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         String capability, String namespace) {
      // An absent map or namespace entry counts as "not contained" rather than an error. The
      // capabilityMetadata array of a present entry is iterated without a null check.
      if (namespaceMetadata == null || namespaceMetadata.size() == 0) {
         return false;
      }
      NamespaceCapabilityMetadata vsanCapabilityMetadata = namespaceMetadata.get(namespace);
      if (vsanCapabilityMetadata == null) {
         return false;
      }

      for (CapabilityMetadata capabilityMetadata : vsanCapabilityMetadata.capabilityMetadata) {
         if (capabilityMetadata.id.id.equals(capability)) {
            return true;
         }
      }
      return false;
   }

   /**
    * @param namespaceMetadata
    *           namespace metadata
    * @param capability
    *           non-null capability
    * @return true, if the metadata contains specified vsan capability; false,
    *         otherwise.
    */
   static boolean containsVsanCapability(Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         String capability) {
      // getVsanRuleProperties uses this to decide whether the optional iops-limit and checksum
      // rows are shown at all.
      return containsCapability(namespaceMetadata, capability, VSAN_NAMESPACE);
   }

   /**
    * Retrieves vsan rule properties data from the ruleSet capabilities.
    *
    * @param capabilityInstances
    *           ruleSet capabilities
    * @param namespaceMetadata
    *           namespace metadata
    */
   public static List<PropertyData> getVsanRuleProperties(List<CapabilityInstance> capabilityInstances,
                                 Map<String, NamespaceCapabilityMetadata> namespaceMetadata, Map<String, Object> properties, VcEnvironmentChecker envChecker, String serverGuid) {

      // properties must be non-null. This flag only affects whether subFailuresToTolerate can be
      // read as nested fault domains.
      boolean isVsanNestedFdsSupported = (Boolean) properties.getOrDefault(IS_VSAN_NESTED_FDS_SUPPORTED_PROPERTY, Boolean.FALSE);
      VsanCapabilitiesData vsanCapabilitiesData = getCapabilityDataFromRuleSet(capabilityInstances,
            namespaceMetadata, isVsanNestedFdsSupported);

      List<PropertyData> result = new ArrayList<PropertyData>();

      // Null means the metadata is null or has no VSAN entry. Even rule-set capabilities are then
      // not shown.
      if (vsanCapabilitiesData == null) {
         return result;
      }

      // The order of these adds is the display order: site tolerance, the optional fault-domains
      // row, failures to tolerate, stripes, iops, space reservation, read cache, checksum, force
      // provisioning, then data protection and datastore rows.
      result.add(getSiteTolerancePropertyData(vsanCapabilitiesData, namespaceMetadata));

      // The fault-domains row is shown only when nested fault domains were derived. In that case
      // primaryFtt appears here and secondaryFtt appears under failures to tolerate.
      if(vsanCapabilitiesData.isNestedFd) {
         result.add(getFaultDomainsToToleratePropertyData(vsanCapabilitiesData));
      }

      result.add(getFailuresToToleratePropertyData(vsanCapabilitiesData, namespaceMetadata));

      result.add(PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.diskStripes"),
            new String[] { Integer.toString(vsanCapabilitiesData.diskStripes) }));

      // The iops value is always computed, falling back to the metadata default, but the row
      // appears only if the metadata advertises the capability.
      if (containsVsanCapability(namespaceMetadata, IOPS_LIMIT_CAPABILITY)) {
         result.add(PropertyData
               .newInstance(PbmUtil.getLocalizedString("vsan.sp.placement.iopsLimit"),
                     new String[] { Integer.toString(vsanCapabilitiesData.iopsLimit) }));
      }

      result.add(getObjectSpaceReservationPropertyData(vsanCapabilitiesData));
      result.add(getReadCacheReservationPropertyData(vsanCapabilitiesData));

      if (containsVsanCapability(namespaceMetadata, CHECKSUM_DISABLED_CAPABILITY)) {
         result.add(PropertyData
               .newInstance(
                     PbmUtil.getLocalizedString("vsan.sp.placement.disableObjectChecksum"),
                     new String[] { vsanCapabilitiesData.checksumDisabled ? PbmUtil
                           .getLocalizedString("vsan.yes") : PbmUtil.getLocalizedString(
                           "vsan.no") }));
      }

      result.add(PropertyData
            .newInstance(
                  PbmUtil.getLocalizedString("vsan.sp.placement.forceProvisioning"),
                  new String[] { vsanCapabilitiesData.forceProvisioning ? PbmUtil
                        .getLocalizedString("vsan.yes") : PbmUtil
                        .getLocalizedString("vsan.no") }));
      // Local-protection rows appear only if the rule set contains a localProtection capability.
      // Each property missing from that capability falls back to its metadata default.
      if (vsanCapabilitiesData.hasLocalProtectionCapabilitySet) {
         result.add(PropertyData.newInstance(PbmUtil
               .getLocalizedString("vsan.sp.dp.localSnapshotFrequency"), new String[] {
                     PbmUtil.getLocalizedString("vsan.sp.dp.snapshotFrequencyInMinutes",
                           Integer.toString(vsanCapabilitiesData.localSnapshotFrequencyInMinutes)) }));

         // Rendered as an ordinal such as "every 3rd snapshot". A value of 0 gives the "no
         // quiesced snapshot" wording.
         int quiescedSnapshot = vsanCapabilitiesData.quiesceEveryMthLocalSnapshot;
         result.add(PropertyData.newInstance(PbmUtil
               .getLocalizedString("vsan.sp.dp.queiscedSnapshot"), new String[] { getFormattedNumber(quiescedSnapshot) }));

         result.add(PropertyData.newInstance(PbmUtil
               .getLocalizedString("vsan.sp.dp.localInstancesToRetain"), new String[] { Integer
               .toString(vsanCapabilitiesData.localInstancesToRetain) }));
      }

      // Archival rows need both the capability and a positive retain count. The archive-every row
      // additionally needs a positive value, so a 0 hides that row instead of showing the "no
      // quiesced snapshot" wording.
      if (vsanCapabilitiesData.hasArchivalProtectionCapabilitySet && vsanCapabilitiesData.archivalSnapshotsToRetain > 0) {
         result.add(PropertyData.newInstance(PbmUtil
               .getLocalizedString("vsan.sp.dp.archiveSnaphotsToRetain"),
               new String[] { Integer.toString(vsanCapabilitiesData.archivalSnapshotsToRetain) }));
         if (vsanCapabilitiesData.archiveEveryMthSnapshot > 0) {
            int archiveEveryMthSnapshot = vsanCapabilitiesData.archiveEveryMthSnapshot;
            result.add(PropertyData.newInstance(
               PbmUtil.getLocalizedString("vsan.sp.dp.archiveEvery"),
               new String[] { getFormattedNumber(archiveEveryMthSnapshot) }));
         }
      }

      if (vsanCapabilitiesData.hasRemoteProtectionCapabilitySet) {
         // The RPO reuses the same minutes format key as the local snapshot frequency.
         result.add(PropertyData.newInstance(PbmUtil.getLocalizedString("vsan.sp.dp.remote.rpo"),
         new String[] { PbmUtil.getLocalizedString("vsan.sp.dp.snapshotFrequencyInMinutes",
                 Integer.toString(vsanCapabilitiesData.remoteRpo)) }));

         // A retained count of 0 is displayed with the "no quiesced snapshot" text rather than the
         // number 0.
         result.add(PropertyData.newInstance(PbmUtil.getLocalizedString("vsan.sp.dp.remote.instancesRetained"),
               new String[] { vsanCapabilitiesData.remoteInstancesRetained == 0 ? PbmUtil.getLocalizedString("vsan.sp.dp.noQuiescedSnapshot")
                       : Integer.toString(vsanCapabilitiesData.remoteInstancesRetained) }));

         // The tag is placed in the row as it is. It stays null if neither the rule set nor the
         // metadata supplies one.
         result.add(PropertyData.newInstance(PbmUtil.getLocalizedString("vsan.sp.dp.remote.policyTag"),
               new String[] { vsanCapabilitiesData.remotePolicyTag }));
      }

      // The encryption, space-efficiency and storage-tier rows depend only on this caller-supplied
      // flag, not on the metadata.
      boolean vcHciMeshPolicySupported = (Boolean) properties.getOrDefault(IS_VSAN_HCI_MESH_POLICY_SUPPORTED_PROPERTY, Boolean.FALSE);
      if (vcHciMeshPolicySupported) {
         result.add(getDatastoreEncryptionPropertyData(vsanCapabilitiesData));
         result.add(getDatastoreSpaceEfficiencyPropertyData(vsanCapabilitiesData));
         // storage tier is shown only when not in the cloud
         if (! envChecker.isCloud(serverGuid)) {
            // envChecker is consulted only when the HCI mesh flag is true, so it must be non-null
            // in that case.
            result.add(getDatastoreStorageTierPropertyData(vsanCapabilitiesData));
         }
      }

      return result;
   }

   /**
    * Collect VSAN DP capabilities
    */
   static void addVsanDpCapabilities(VsanCapabilitiesData vsanCapabilitiesData,
         List<CapabilityInstance> vsanCapabilities,
         VsanCapabilitiesData defaultCapabilites) {
       // Every instance is checked. If the same protection capability appears twice, the later one
       // overwrites the earlier values. Local and archival ids are mutually exclusive, and remote
       // is tested separately.
       for (CapabilityInstance item : vsanCapabilities) {
           if (item.id.id.equals(LOCAL_PROTECTION_CAPABILITY)) {
               // The flag is set even if the capability carries none of the expected properties,
               // so its rows still appear, filled with metadata defaults.
               vsanCapabilitiesData.hasLocalProtectionCapabilitySet = true;
               // Property values are searched across all constraints of this capability instance,
               // not only the first one.
               vsanCapabilitiesData.localSnapshotFrequencyInMinutes = getPropertyInstanceValue(item,
                   LOCAL_SNAPSHOT_FREQUENCY_CAPABILITY, defaultCapabilites.localSnapshotFrequencyInMinutes);
               vsanCapabilitiesData.quiesceEveryMthLocalSnapshot = getPropertyInstanceValue(item,
                       LOCAL_QUIESCE_EVERY_MTH_CAPABILITY, defaultCapabilites.quiesceEveryMthLocalSnapshot);
               vsanCapabilitiesData.localInstancesToRetain = getPropertyInstanceValue(item,
                       LOCAL_INSTANCES_RETAIN_CAPABILITY, defaultCapabilites.localInstancesToRetain);
           } else if (item.id.id.equals(ARCHIVAL_PROTECTION_CAPABILITY)) {
               vsanCapabilitiesData.hasArchivalProtectionCapabilitySet = true;
               vsanCapabilitiesData.archiveEveryMthSnapshot = getPropertyInstanceValue(item,
                       ARCHIVAL_ARCHIVE_MTH_CAPABILITY, defaultCapabilites.archiveEveryMthSnapshot);
               vsanCapabilitiesData.archivalSnapshotsToRetain = getPropertyInstanceValue(item,
                       ARCHIVAL_RECENT_RESTORE_POINTS_CAPABILITY, defaultCapabilites.archivalSnapshotsToRetain);
           }

           if (item.id.id.equals(REMOTE_PROTECTION_CAPABILITY)) {
               vsanCapabilitiesData.hasRemoteProtectionCapabilitySet = true;
               vsanCapabilitiesData.remoteRpo = getPropertyInstanceValue(item,
                       REMOTE_RPO_CAPABILITY, defaultCapabilites.remoteRpo);
               vsanCapabilitiesData.remoteInstancesRetained = getPropertyInstanceValue(item,
                       REMOTE_INSTANCES_RETAINED_CAPABILITY, defaultCapabilites.remoteInstancesRetained);
               vsanCapabilitiesData.remotePolicyTag = getPropertyInstanceValue(item,
                       REMOTE_POLICY_TAG_CAPABILITY, defaultCapabilites.remotePolicyTag);
           }
       }
   }
   /**
    * Returns default values for VSAN capabilities data from the metadata.
    *
    * @param namespaceMetadata
    *           namespace metadata
    */
   static VsanCapabilitiesData getDefaultValuesCapabilityData(
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      // NamespaceMetadata is not available
      if (namespaceMetadata == null) {
         // The caller treats null as "no VSAN data", which ultimately yields an empty property
         // list.
         return null;
      }

      NamespaceCapabilityMetadata vsanCapabilityMetadata = namespaceMetadata.get(VSAN_NAMESPACE);
      if (vsanCapabilityMetadata == null) {
         return null;
      }

      // Fields with no matching capability keep Java defaults: 0, false or null. For the Boolean
      // and String datastore fields, null means "any".
      VsanCapabilitiesData defaultCapabilitiesData = new VsanCapabilitiesData();

      for (CapabilityMetadata capability : vsanCapabilityMetadata.capabilityMetadata) {

            // For single-property capabilities the first property's default is the capability's
            // default. The array must be non-empty, and each cast below fails with
            // ClassCastException on a mismatched type, or NullPointerException when a null default
            // is unboxed into an int or boolean field.
            Object defaultValue = capability.propertyMetadata[0].defaultValue;
           // The data-protection property ids appear here as cases, so their defaults are filled
           // only when the metadata lists them as capability ids.
           switch (capability.id.id) {
            case PRIMARY_TO_TOLERATE_CAPABILITY:
                  defaultCapabilitiesData.primaryFtt = (Integer)defaultValue;
                  break;
            case SUBFAILURES_TO_TOLERATE_CAPABILITY:
                  defaultCapabilitiesData.secondaryFtt= (Integer)defaultValue;
                  break;
            case LOCALITY_CAPABILITY:
                  defaultCapabilitiesData.locality= (String)defaultValue;
                  break;
            case REPLICA_PREFERENCE_CAPABILITY:
                  defaultCapabilitiesData.replicaPreference= (String)defaultValue;
                  break;
            case STRIPE_WIDTH_CAPABILITY:
                  defaultCapabilitiesData.diskStripes = (Integer)defaultValue;
                  break;
            case CACHE_RESERVATION_CAPABILITY:
                  defaultCapabilitiesData.readCacheReservation = (Integer)defaultValue;
                  break;
            case CHECKSUM_DISABLED_CAPABILITY:
                  defaultCapabilitiesData.checksumDisabled = (Boolean)defaultValue;
                  break;
            case IOPS_LIMIT_CAPABILITY:
                  defaultCapabilitiesData.iopsLimit = (Integer)defaultValue;
                  break;
            case OBJECT_SPACE_RESERVATION_CAPABILITY:
                  defaultCapabilitiesData.objectSpaceReservation = (Integer)defaultValue;
                  break;
            case FORCE_PROVISIONING_CAPABILITY:
                  defaultCapabilitiesData.forceProvisioning = (Boolean)defaultValue;
                  break;
            case LOCAL_SNAPSHOT_FREQUENCY_CAPABILITY:
                  defaultCapabilitiesData.localSnapshotFrequencyInMinutes = (Integer)defaultValue;
                  break;
            case LOCAL_QUIESCE_EVERY_MTH_CAPABILITY:
                  defaultCapabilitiesData.quiesceEveryMthLocalSnapshot = (Integer)defaultValue;
                  break;
            case LOCAL_INSTANCES_RETAIN_CAPABILITY:
                  defaultCapabilitiesData.localInstancesToRetain = (Integer)defaultValue;
                  break;
            case ARCHIVAL_ARCHIVE_MTH_CAPABILITY:
                  defaultCapabilitiesData.archiveEveryMthSnapshot= (Integer)defaultValue;
                  break;
            case ARCHIVAL_RECENT_RESTORE_POINTS_CAPABILITY:
                  defaultCapabilitiesData.archivalSnapshotsToRetain= (Integer)defaultValue;
                  break;
            case REMOTE_RPO_CAPABILITY:
                  defaultCapabilitiesData.remoteRpo = (Integer)defaultValue;
                  break;
            case REMOTE_INSTANCES_RETAINED_CAPABILITY:
                  defaultCapabilitiesData.remoteInstancesRetained = (Integer)defaultValue;
                  break;
            case REMOTE_POLICY_TAG_CAPABILITY:
                  defaultCapabilitiesData.remotePolicyTag= (String)defaultValue;
                  break;
            // This multi-property capability scans every property, not just the first one.
            // Properties absent from the metadata leave the field null, which means "any".
            case DATA_SERVICE_POLICY_ID:
               // encryption + space efficiency
               for (PropertyMetadata sub : capability.propertyMetadata) {
                  if (DATASTORE_ENCRYPTION_CAPABILITY.equals(sub.id)) {
                     defaultCapabilitiesData.datastoreEncryption= (Boolean)sub.defaultValue;
                  } else if (DATASTORE_SPACE_EFFICIENCY_CAPABILITY.equals(sub.id)) {
                     defaultCapabilitiesData.datastoreSpaceEfficiency= (String)sub.defaultValue;
                  }
               }
               break;
            case STORAGE_TYPE_POLICY_ID:
               // storage tier
               for (PropertyMetadata sub : capability.propertyMetadata) {
                  if (DATASTORE_STORAGE_TIER_CAPABILITY.equals(sub.id)) {
                     defaultCapabilitiesData.datastoreStorageTier= (String)sub.defaultValue;
                  }
               }
               break;
            case LOWER_FAILURE_DOMAIN_SCOPE_CAPABILITY:
               defaultCapabilitiesData.lowerFailureDomainScope= (String)defaultValue;
                  break;
            // Capability ids not listed above are ignored, so new metadata entries do not break
            // default building.
            default:
               break;
         }
      }
      return defaultCapabilitiesData;
   }

   /**
    * Returns VSAN capabilities data from the ruleSet capabilities.
    *
    * @param vSanCapabilities
    *           vsan capabilities from the storage profile constraints
    * @param namespaceMetadata
    *           namespace metadata
    */
   static VsanCapabilitiesData getCapabilityDataFromRuleSet(
         List<CapabilityInstance> vSanCapabilities,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata,
         boolean isVsanNestedFdsSupported) {

      VsanCapabilitiesData defaultCapabilites = getDefaultValuesCapabilityData(
            namespaceMetadata);

      if(defaultCapabilites == null) {
         return null;
      }

      // With no rule set the pure defaults are returned. The stretched, nested and protection
      // flags stay false and locality keeps its metadata default.
      if (vSanCapabilities == null) {
         return defaultCapabilites;
      }

      // primaryFtt is read before the derivation below because isNestedFds depends on its value.
      int primaryFtt = getCapabilityValue(vSanCapabilities, PRIMARY_TO_TOLERATE_CAPABILITY,
            defaultCapabilites.primaryFtt);

      boolean hasSecondaryFTT = false;
      boolean hasLocalityCapability = false;

      // Only the presence of subFailuresToTolerate and locality matters here, not their values.
      for (CapabilityInstance item : vSanCapabilities) {
         if (item.id.id.equals(SUBFAILURES_TO_TOLERATE_CAPABILITY)) {
            hasSecondaryFTT = true;
         } else if (item.id.id.equals(LOCALITY_CAPABILITY)) {
            hasLocalityCapability = true;
         }
      }

      boolean isNestedFd = false;
      boolean isStretchedCluster = false;
      // The scope is read only when subFailuresToTolerate is present. Otherwise it is null, and
      // the dual-host check below returns false for null.
      String lowerFailureDomainScope = hasSecondaryFTT ?
            getCapabilityValue(vSanCapabilities, LOWER_FAILURE_DOMAIN_SCOPE_CAPABILITY,
                  defaultCapabilites.lowerFailureDomainScope) : null;
      // Example: sub-FTT present, scope "disk", gives neither flag (two-node case). Sub-FTT
      // present, no locality, nested FDs supported, gives nested. Sub-FTT and locality present
      // with primaryFtt 1 gives (false || false) && true, which is false, so stretched. The same
      // with primaryFtt 2 gives nested. The two flags are never both true.
      if (hasSecondaryFTT && !isDualHostMirroringTwoNodeCluster(lowerFailureDomainScope)) {
         if (isNestedFds(hasLocalityCapability, primaryFtt, isVsanNestedFdsSupported)) {
            isNestedFd = true;
         } else {
            isStretchedCluster = true;
         }
      }
      // Locality is null whenever the rule set lacks it, even if the metadata has a default. That
      // keeps the locality-based site-tolerance and host-affinity wording tied to explicit rules.
      String locality = hasLocalityCapability ? getCapabilityValue(vSanCapabilities,
            LOCALITY_CAPABILITY, defaultCapabilites.locality) : null;

      // secondaryFtt is read even when sub-FTT is absent, falling back to the metadata default.
      // hasSecondaryFtt decides later whether it is shown.
      VsanCapabilitiesData result = new VsanCapabilitiesData(
            isStretchedCluster,
            isNestedFd,
            primaryFtt,
            getCapabilityValue(vSanCapabilities, SUBFAILURES_TO_TOLERATE_CAPABILITY, defaultCapabilites.secondaryFtt),
            locality,
            getCapabilityValue(vSanCapabilities, REPLICA_PREFERENCE_CAPABILITY, defaultCapabilites.replicaPreference),
            getCapabilityValue(vSanCapabilities, STRIPE_WIDTH_CAPABILITY, defaultCapabilites.diskStripes),
            getCapabilityValue(vSanCapabilities, IOPS_LIMIT_CAPABILITY, defaultCapabilites.iopsLimit),
            getCapabilityValue(vSanCapabilities, CHECKSUM_DISABLED_CAPABILITY, defaultCapabilites.checksumDisabled),
            getCapabilityValue(vSanCapabilities, CACHE_RESERVATION_CAPABILITY, defaultCapabilites.readCacheReservation),
            getCapabilityValue(vSanCapabilities, OBJECT_SPACE_RESERVATION_CAPABILITY, defaultCapabilites.objectSpaceReservation),
            getCapabilityValue(vSanCapabilities, FORCE_PROVISIONING_CAPABILITY, defaultCapabilites.forceProvisioning),
            getCapabilityValue(vSanCapabilities,
                    DATA_SERVICE_POLICY_ID, DATASTORE_ENCRYPTION_CAPABILITY,
                    defaultCapabilites.datastoreEncryption),
            getCapabilityValue(vSanCapabilities,
                    DATA_SERVICE_POLICY_ID, DATASTORE_SPACE_EFFICIENCY_CAPABILITY,
                    defaultCapabilites.datastoreSpaceEfficiency),
            getCapabilityValue(vSanCapabilities,
                   STORAGE_TYPE_POLICY_ID, DATASTORE_STORAGE_TIER_CAPABILITY,
                   defaultCapabilites.datastoreStorageTier),
            lowerFailureDomainScope);

       // Add VSAN DP capabilities

        addVsanDpCapabilities(result, vSanCapabilities, defaultCapabilites);
        // The data-protection fields are not constructor arguments, so they are filled on the
        // result after construction.
        return result;
   }

   /**
    * Starts from the "none" wording. Only the combination of sub-FTT metadata and a derived
    * stretched, nested or dual-host state can change it.
    */
   static PropertyData getSiteTolerancePropertyData(VsanCapabilitiesData vsanCapabilitiesData,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      String stTolerance = PbmUtil
            .getLocalizedString("vsan.policy.siteTolerance.none");
      if (hasSecondaryFtt(vsanCapabilitiesData, namespaceMetadata)) {
         // The dual-host two-node case is checked first, so its scope wins over any locality or
         // primaryFtt value.
         if (isDualHostMirroringTwoNodeCluster(vsanCapabilitiesData.lowerFailureDomainScope)) {
            stTolerance = PbmUtil.getLocalizedString("vsan.policy.siteTolerance.dualHostMirroringTwoNodeCluster");
         } else if ((vsanCapabilitiesData.primaryFtt == 0)
               && StringUtils.isNotEmpty(vsanCapabilitiesData.locality)
               && containsVsanCapability(namespaceMetadata, LOCALITY_CAPABILITY)) {
            if (vsanCapabilitiesData.locality.equals(LOCALITY_PRIMARY)) {
               stTolerance = PbmUtil.getLocalizedString("vsan.policy.siteTolerance.nonePrimary");
            } else if (vsanCapabilitiesData.locality.equals(LOCALITY_SECONDARY)){
               stTolerance = PbmUtil.getLocalizedString("vsan.policy.siteTolerance.noneSecondary");
            } else {
               stTolerance = PbmUtil.getLocalizedString("vsan.policy.siteTolerance.noneStretchedCluster");
            }
         } else if (!StringUtils.isNotEmpty(vsanCapabilitiesData.locality) && !vsanCapabilitiesData.isStretchedCluster) {
            stTolerance = PbmUtil.getLocalizedString("vsan.policy.siteTolerance.noneWithNestedFDs");
         }
         else {
            stTolerance = PbmUtil
               .getLocalizedString("vsan.policy.siteTolerance.dualSiteMirroring");
         }
      }

      PropertyData propertyData = PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.siteDisasterTolerance"),
            new String[] { stTolerance });

      return propertyData;
   }

   private static boolean hasSecondaryFtt(VsanCapabilitiesData vsanCapabilitiesData,
                                   Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      // All three conditions need the subFailuresToTolerate capability in the VSAN metadata.
      // Without it, secondaryFtt is never displayed and site tolerance stays "none".
      return containsVsanCapability(namespaceMetadata, SUBFAILURES_TO_TOLERATE_CAPABILITY) &&
              (vsanCapabilitiesData.isStretchedCluster ||
                      vsanCapabilitiesData.isNestedFd ||
                      isDualHostMirroringTwoNodeCluster(vsanCapabilitiesData.lowerFailureDomainScope));
   }

   private static boolean isDualHostMirroringTwoNodeCluster(String lowerFailureDomainScope) {
      // equalsIgnoreCase returns false for null, so a missing scope never counts as a two-node
      // cluster.
      return DUAL_HOST_MIRRORING_TWO_NODE_CLUSTER.equalsIgnoreCase(lowerFailureDomainScope);
   }

   /**
    * Checks whether the secondary failures to tolerate describe nested fault
    * domains rather than a stretched cluster.
    */
   private static boolean isNestedFds(boolean hasLocalityCapability, int primaryFtt, boolean isVsanNestedFdsSupported) {
      // Example: no locality, with support, gives nested. Locality with primaryFtt 1 gives not
      // nested, which the caller treats as stretched. Without support, the result is always false.
      return (!hasLocalityCapability || primaryFtt > 1) && isVsanNestedFdsSupported;
   }


   
   static PropertyData getReadCacheReservationPropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      // Example: a raw 123456 divided by 10000 at 4 decimal places gives 12.3456. intValue then
      // truncates it to 12 for the percentage text.
      BigDecimal rawValue = BigDecimal
            .valueOf(vsanCapabilitiesData.readCacheReservation);
      BigDecimal percentValue = rawValue.divide(BigDecimal
            .valueOf(VMWARE_VSAN_CACHE_RESERVATION_SCALE_FACTOR),
            VMWARE_VSAN_CACHE_RESERVATION_PRECISION, RoundingMode.FLOOR);

      String readCacheValue = PbmUtil.getLocalizedString(
            "vsan.policy.readCacheReservation.percentageFormat",
            Integer.toString(percentValue.intValue()));

      return PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.readCacheReservation"),
            new String[] { readCacheValue });
   }

   static PropertyData getObjectSpaceReservationPropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      String objectSpaceReservation;
      // 0 and 100 get the thin and thick wordings. Any other value, for example 50, is shown as a
      // percentage of "50".
      switch (vsanCapabilitiesData.objectSpaceReservation) {
      case 0:
         objectSpaceReservation = PbmUtil
               .getLocalizedString("vsan.policy.objSpaceReservation.thin");
         break;
      case 100:
         objectSpaceReservation = PbmUtil
               .getLocalizedString("vsan.policy.objSpaceReservation.thick");
         break;
      default:
         objectSpaceReservation = PbmUtil
               .getLocalizedString("vsan.policy.objSpaceReservation.percentageFormat",
                     Integer.toString(vsanCapabilitiesData.objectSpaceReservation));
      }

      return PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.objectSpaceReservation"),
            new String[] { objectSpaceReservation });
   }

   static PropertyData getFailuresToToleratePropertyData(
         VsanCapabilitiesData vsanCapabilitiesData,
         Map<String, NamespaceCapabilityMetadata> namespaceMetadata) {
      // Under nested fault domains, primaryFtt is shown in the fault-domains row, so this row
      // shows the secondary value.
      int ftt = hasSecondaryFtt(vsanCapabilitiesData, namespaceMetadata) ?
            vsanCapabilitiesData.secondaryFtt :
            vsanCapabilitiesData.primaryFtt;
      String fttValue;
      // The secondary FTT replaces the primary one only when hasSecondaryFtt holds. A value of 3
      // is always shown as mirroring. Erasure-coding wording needs the replicaPreference
      // capability in the metadata and a replicaPreference equal to RAID5; a null value counts as
      // mirroring. Any other non-zero value, such as 2 or 4, gets the two-failure
      // mirroring text.
      if (ftt == 0) {
         // Host affinity wording needs locality to be exactly HostLocal, which is only possible
         // when locality is present in the rule set.
         if (LOCALITY_HOST_LOCAL.equals(vsanCapabilitiesData.locality)) {
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.noneWithHostAffinity");
         }
         else {
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.none");
         }
      } else if (ftt == 3) {
         fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.threeFailuresMirror");
      } else if (containsVsanCapability(namespaceMetadata, REPLICA_PREFERENCE_CAPABILITY)
            && RAID5.equals(vsanCapabilitiesData.replicaPreference)) {
         // With RAID-5/6 preference, 1 gives single-failure erasure coding. Any other value
         // reaching here, for example 2, gives the two-failure erasure-coding text.
         if (ftt == 1) {
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.oneFailureErasureCoding");
         }
         else {
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.twoFailuresErasureCoding");
         }
      } else if (ftt == 1) {
         fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.oneFailureMirror");
      }
      else {
         fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.twoFailuresMirror");
      }
      return PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.failuresToTolerate"),
            new String[] { fttValue });
   }

   static PropertyData getFaultDomainsToToleratePropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      String fttValue = "";
      // Only 0 and 1 are mapped. Any other primaryFtt leaves the row value as an empty string.
      switch(vsanCapabilitiesData.primaryFtt) {
         case 0:
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.none");
            break;
         case 1:
            fttValue = PbmUtil.getLocalizedString("vsan.policy.ft.oneFailureMirror");
            break;
         default:
            break;
      }

      return PropertyData.newInstance(
            PbmUtil.getLocalizedString("vsan.sp.placement.faultDomainsToTolerate"),
            new String[] { fttValue });
   }

   static PropertyData getDatastoreEncryptionPropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      String encryptionValue;
      // The field is three-state: null gives "any", true gives at-rest encryption, and false gives
      // none.
      if (vsanCapabilitiesData.datastoreEncryption == null) {
         encryptionValue = PbmUtil.getLocalizedString("vsan.policy.encryption.any");
      } else {
         if (vsanCapabilitiesData.datastoreEncryption == true) {
            encryptionValue = PbmUtil.getLocalizedString("vsan.policy.encryption.atRest");
         } else {
            encryptionValue = PbmUtil.getLocalizedString("vsan.policy.encryption.none");
         }
      }

      return PropertyData.newInstance(
              PbmUtil.getLocalizedString("vsan.sp.storageRules.encryptionServices"),
              new String[] { encryptionValue });
   }

   static PropertyData getDatastoreSpaceEfficiencyPropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      String spaceEfficiencyValue;
      // The null check must come first, because a switch on a null String throws
      // NullPointerException. Unrecognized values also fall back to "any".
      if (vsanCapabilitiesData.datastoreSpaceEfficiency == null) {
         spaceEfficiencyValue = PbmUtil.getLocalizedString("vsan.policy.spaceEfficiency.any");
      } else {
         switch (vsanCapabilitiesData.datastoreSpaceEfficiency) {
            case DATASTORE_SPACE_EFFICIENCY_DEDUP_AND_COMPRESSION:
               spaceEfficiencyValue = PbmUtil.getLocalizedString("vsan.policy.spaceEfficiency.dedupAndCompression");
               break;
            case DATASTORE_SPACE_EFFICIENCY_COMPRESSION:
               spaceEfficiencyValue = PbmUtil.getLocalizedString("vsan.policy.spaceEfficiency.compressionOnly");
               break;
            case DATASTORE_SPACE_EFFICIENCY_NONE:
               spaceEfficiencyValue = PbmUtil.getLocalizedString("vsan.policy.spaceEfficiency.none");
               break;
            default:
               spaceEfficiencyValue = PbmUtil.getLocalizedString("vsan.policy.spaceEfficiency.any");
               break;
         }
      }

      return PropertyData.newInstance(
              PbmUtil.getLocalizedString("vsan.sp.storageRules.spaceEfficiency"),
              new String[] { spaceEfficiencyValue });
   }

   static PropertyData getDatastoreStorageTierPropertyData(
         VsanCapabilitiesData vsanCapabilitiesData) {
      String storageTierValue;
      // Matching is exact and case-sensitive. For example, "AllFlash" would not match "Allflash"
      // and shows "any".
      if (vsanCapabilitiesData.datastoreStorageTier == null) {
         storageTierValue = PbmUtil.getLocalizedString("vsan.policy.storageTier.any");
      } else {
         switch (vsanCapabilitiesData.datastoreStorageTier) {
            case DATASTORE_STORAGE_TIER_ALL_FLASH:
               storageTierValue = PbmUtil.getLocalizedString("vsan.policy.storageTier.allFlash");
               break;
            case DATASTORE_STORAGE_TIER_HYBRID:
               storageTierValue = PbmUtil.getLocalizedString("vsan.policy.storageTier.hybrid");
               break;
            default:
               storageTierValue = PbmUtil.getLocalizedString("vsan.policy.storageTier.any");
               break;
         }
      }

      return PropertyData.newInstance(
              PbmUtil.getLocalizedString("vsan.sp.storageRules.storageTier"),
              new String[] { storageTierValue });
   }


   static <T> T getCapabilityValue(List<CapabilityInstance> capabilityInstances,
                                   String capability, T defaultValue){
      // For single-property capabilities the property id equals the capability id, so the same
      // string is passed for both.
      return getCapabilityValue(capabilityInstances, capability, capability, defaultValue);
   }

   static <T> T getCapabilityValue(List<CapabilityInstance> capabilityInstances,
                                   String policyId, String capability, T defaultValue) {
      // The first instance with the matching id that holds the property wins. If a matching
      // instance lacks the property, the scan continues to later instances.
      for (CapabilityInstance item : capabilityInstances) {
         if (item.id.id.equals(policyId)) {
            PropertyInstance foundPropertyInstance = null;
            // Only the first constraint of an instance is searched. Instances must have at least
            // one constraint.
            for (PropertyInstance propertyInstance : item.constraint[0].propertyInstance) {
               if (propertyInstance.id.equals(capability)) {
                  foundPropertyInstance = propertyInstance;
                  break;
               }
            }
            if (foundPropertyInstance != null) {
               // The cast is unchecked because of generic erasure. A type mismatch shows up as
               // ClassCastException at the caller's assignment, not here.
               return (T)foundPropertyInstance.value;
            }
         }
      }
      return defaultValue;
   }


   static <T> T getPropertyInstanceValue(CapabilityInstance capabilityInstance,
                                   String property, T defaultValue) {

        // Unlike getCapabilityValue, every constraint of the given instance is searched. The first
        // property with the id wins.
        for (ConstraintInstance constraint : capabilityInstance.constraint) {
            for (PropertyInstance propertyInstance : constraint.propertyInstance) {
                if (propertyInstance.id.equals(property)) {
                    return (T)propertyInstance.value;
                }
            }
        }
      return defaultValue;
   }

   /**
    * Formats a snapshot frequency value as an ordinal ("every Nth snapshot").
    */
    static String getFormattedNumber(int quiesceEveryMthLocalSnapshot) {
      // 0 means no quiesced snapshots and is not rendered as an ordinal.
      if (quiesceEveryMthLocalSnapshot == 0) {
         return PbmUtil.getLocalizedString("vsan.sp.dp.noQuiescedSnapshot");
      }
      String formattedNumber = Integer.toString(quiesceEveryMthLocalSnapshot);
      String nthSnapshot = PbmUtil.getLocalizedString("vsan.sp.dp.everyNthSnapshot", formattedNumber);
      // A tens digit of 1 means a "th" ending. For example, 12 gives "12", whose second-to-last
      // char is '1', so Nth is used. 112 is handled the same way.
      if ((formattedNumber.length() > 1) && (formattedNumber.charAt(formattedNumber.length() - 2)) == '1') {
         // Special case for 11, 12, 13
         return nthSnapshot;
      }
      // Otherwise the last digit picks the suffix key. For example, 21 % 10 = 1 gives "first", 22
      // gives "second", 23 gives "third", and 24 gives Nth.
      switch (quiesceEveryMthLocalSnapshot % 10) {
         case 1:
            return PbmUtil.getLocalizedString("vsan.sp.dp.everyFirstSnapshot", formattedNumber);
         case 2:
            return PbmUtil.getLocalizedString("vsan.sp.dp.everySecondSnapshot", formattedNumber);
         case 3:
            return PbmUtil.getLocalizedString("vsan.sp.dp.everyThirdSnapshot", formattedNumber);
         default:
            return PbmUtil.getLocalizedString("vsan.sp.dp.everyNthSnapshot", formattedNumber);
      }
   }

   /**
    * Structure that holds VSAN capabilities data.
    */
   static class VsanCapabilitiesData {
      /**
       * Derived in getCapabilityDataFromRuleSet, never both true, and both false when there is no
       * rule set.
       */
      public boolean isStretchedCluster;
      public boolean isNestedFd;
      /**
       * Host failures to tolerate. In nested or stretched mode, secondaryFtt is shown as the
       * failures-to-tolerate value instead.
       */
      public int primaryFtt;
      public int secondaryFtt;
      /**
       * Null unless locality is an explicit rule, except when defaults are used because no rule
       * set was given.
       */
      public String locality;
      public String replicaPreference;
      public int diskStripes;
      public int iopsLimit;
      public boolean checksumDisabled;
      /**
       * Raw value scaled by VMWARE_VSAN_CACHE_RESERVATION_SCALE_FACTOR.
       */
      public int readCacheReservation;
      /**
       * Displayed as thin for 0, thick for 100, otherwise as a percentage.
       */
      public int objectSpaceReservation;
      public boolean forceProvisioning;
      // local
      public boolean hasLocalProtectionCapabilitySet;
      public boolean hasArchivalProtectionCapabilitySet;
      public boolean hasRemoteProtectionCapabilitySet;
      public int localSnapshotFrequencyInMinutes;
      public int quiesceEveryMthLocalSnapshot;
      public int localInstancesToRetain;
      public int archiveEveryMthSnapshot;
      public int archivalSnapshotsToRetain;

      // remote protection capability
      public int remoteRpo;
      public int remoteInstancesRetained;
      public String remotePolicyTag;

      // encryption + space efficiency
      // null --> any
      public Boolean datastoreEncryption;
      // null --> any
      public String datastoreSpaceEfficiency;

      // storage tier
      public String datastoreStorageTier;

      /**
       * Read from the rule set only when subFailuresToTolerate is present, otherwise null. When
       * defaults are returned directly, it holds the metadata default.
       */
      public String lowerFailureDomainScope;

      /**
       * Used for metadata defaults. Every field starts at its Java default until the metadata
       * switch sets it.
       */
      public VsanCapabilitiesData() {

      }

      /**
       * Takes every field except the data-protection ones, which callers fill afterwards.
       */
      public VsanCapabilitiesData(boolean isStretchedCluster, boolean isNestedFd, int primaryFtt, int secondaryFtt, String locality,
            String replicaPreference, int diskStripes, int iopsLimit,
            boolean checksumDisabled, int readCacheReservation,
            int objectSpaceReservation, boolean forceProvisioning, Boolean datastoreEncryption,
            String datastoreSpaceEfficiency, String datastoreStorageTier, String lowerFailureDomainScope) {
         this.isStretchedCluster = isStretchedCluster;
         this.isNestedFd = isNestedFd;
         this.primaryFtt = primaryFtt;
         this.secondaryFtt = secondaryFtt;
         this.locality = locality;
         this.replicaPreference = replicaPreference;
         this.diskStripes = diskStripes;
         this.iopsLimit = iopsLimit;
         this.checksumDisabled = checksumDisabled;
         this.readCacheReservation = readCacheReservation;
         this.objectSpaceReservation = objectSpaceReservation;
         this.forceProvisioning = forceProvisioning;
         this.datastoreEncryption = datastoreEncryption;
         this.datastoreSpaceEfficiency = datastoreSpaceEfficiency;
         this.datastoreStorageTier = datastoreStorageTier;
         this.lowerFailureDomainScope = lowerFailureDomainScope;
      }
   }

}
