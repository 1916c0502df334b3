/*
 * Maps a vAPI operation call to the privileges it needs on each resource, keyed by resource URN. A
 * poller runs once inside the constructor and then, if a period is given, on a fixed schedule. It
 * fetches authorization metadata for the configured components and fills two concurrent maps, one
 * of operation metadata and one of structure metadata, which callers read from other threads.
 * getPrivilegeInfo looks up the operation and has OperationMetadataParser turn it into
 * per-structure field privilege info. It then walks the input value tree, turning ID field values
 * into URNs with merged privilege sets, and adds the operation's own privileges under an operation
 * URN.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.MetadataClientException;
import com.vmware.vapi.metadata.MetadataType;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;
import com.vmware.vapi.metadata.StructureInfo;
import com.vmware.vsphere.common.authz.AuthorizationException;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.MetadataUnavailableException;
import com.vmware.vsphere.common.authz.PrivilegeProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrivilegeProviderImpl implements PrivilegeProvider {

   /**
    * A resource ID that already starts with this prefix is returned unchanged by
    * generateResourceId.
    */
   private static final String MO_REF_ID_PREFIX = "urn:vmomi:";

   // The following template will be used to generate the resource ID to perform HPAuthZ for:
   // urn:<NAMESPACE_ID>:<RESOURCE_TYPE>:<RESOURCE_SPECIFIC_ID>.
   private static final String AUTHZ_RES_ID_TEMPLATE = "urn:%s:%s:%s";

   /**
    * Namespace IDs that fill the first slot of AUTHZ_RES_ID_TEMPLATE: vapi for dotted type names,
    * vmomi for the rest.
    */
   private static final String VAPI_NSID = "vapi";
   private static final String VMOMI_NSID = "vmomi";

   /**
    * Resource type for the operation URN, so "com.x.vm.list" becomes
    * "urn:vapi:com.vmware.vapi.operation:com.x.vm.list".
    */
   private static final String VAPI_RESOURCE_TYPE = "com.vmware.vapi.operation";

   private static final Logger logger = LoggerFactory
         .getLogger(PrivilegeProviderImpl.class);

   /**
    * Keyed by service identifier, a dot and operation identifier, the same form callers pass to
    * getPrivilegeInfo; entries are only put, never removed, so each entry stays until a later poll
    * overwrites it.
    */
   private final Map<String, OperationInfo> operationInfo = new ConcurrentHashMap<String, OperationInfo>();
   /**
    * Holds package-level and service-level structures alike; a later structure with the same
    * identifier replaces the earlier one.
    */
   private final Map<String, StructureInfo> structureInfo = new ConcurrentHashMap<String, StructureInfo>();
   private final ApiMetadata apiMetadata;
   private final Set<String> components;
   /**
    * Set after the first poll that finishes without a RuntimeException and never cleared, so a
    * later failed poll leaves it true.
    */
   private final AtomicBoolean isInitialized = new AtomicBoolean(false);

   /**
    * Continuously retrieves authorization metadata for all available components.
    */
   private class MetadataPoller implements Runnable {
      private final Logger logger = LoggerFactory.getLogger(MetadataPoller.class);

      @Override
      public void run() {
         logger.debug("Poller fetching metadata");
         // Counts are read after the fetch and may include entries cached by earlier polls.
         getMetadata();
         if (logger.isDebugEnabled()) {
            logger.debug(String.format("Cached metadata about %s operations and %s structures",
                  operationInfo.keySet().size(),
                  structureInfo.keySet().size()));
         }
      }

      private void getMetadata() {
         // Swallowing RuntimeException keeps the scheduled task alive, since scheduleAtFixedRate
         // stops running a task once it throws.
         try {
            processComponentMetadata(apiMetadata.getComponentInfo(components));
            // Reached only after every component is processed; if processing throws partway,
            // entries already put stay cached but the flag is not set.
            isInitialized.set(true);
         } catch (RuntimeException ex) {
            // Should not fail fatally
            logger.debug("Failed to update metadata", ex);
         }
      }

      private void processComponentMetadata(
            Map<String, ComponentInfoResult> componentMetadata) {
         for (Map.Entry<String, ComponentInfoResult> componentInfoPair : componentMetadata
               .entrySet()) {
            ComponentInfoResult componentResult = componentInfoPair
                  .getValue();
            // A component with any fetch error is skipped as a whole, so its previously cached
            // entries remain as they were.
            if (!componentResult.getErrors().isEmpty()) {
               logMetadataResultErrors(componentResult.getErrors(),
                     componentInfoPair.getKey());
               continue;
            }

            // Components whose result does not include AUTHORIZATION metadata contribute nothing.
            if (!componentResult.getMetadataTypes().contains(
                  MetadataType.AUTHORIZATION)) {
               logger.debug(new StringBuilder(
                     "Failed to fetch AUTHZ metadata for component: ").append(
                     componentInfoPair.getKey()).toString());
               continue;
            }
            Set<PackageInfo> packages = componentResult.getComponentInfo()
                  .getPackages();
            for (PackageInfo pkg : packages) {
               processStructureMetadata(pkg.getStructures());
               processServiceMetadata(pkg.getServices());
            }
         }
      }

      private void processStructureMetadata(Set<StructureInfo> structures) {
         // Null sets from the metadata are tolerated and add nothing.
         if (structures == null) {
            return;
         }
         for (StructureInfo struct : structures) {
            structureInfo.put(struct.getIdentifier(), struct);
         }
      }

      private void processServiceMetadata(Set<ServiceInfo> services) {
         if (services == null) {
            return;
         }
         for (ServiceInfo svc : services) {
            // Service-level structures go into the same map as package-level ones before the
            // service's operations are recorded.
            processStructureMetadata(svc.getStructures());
            processOperationMetadata(svc.getOperations(), svc.getIdentifier());
         }
      }

      private void processOperationMetadata(Set<OperationInfo> operations,
            String serviceName) {
         if (operations == null) {
            return;
         }
         for (OperationInfo oper : operations) {
            // String.valueOf turns a null service name into "null"; for service "com.x.vm" and
            // operation "list" the key is "com.x.vm.list".
            String fullyQualifiedOperationName = new StringBuilder(
                  String.valueOf(serviceName)).append(".").append(oper.getIdentifier()).toString();
            operationInfo.put(fullyQualifiedOperationName, oper);
         }
      }

      private void logMetadataResultErrors(List<MetadataClientException> errors,
            String componentId) {
         logger.debug(new StringBuilder("Failed to fetch metadata for component: ")
               .append(componentId).toString());
         for (Exception ex : errors) {
            logger.debug("Metadata fetch error", ex);
         }
      }
   }

   public PrivilegeProviderImpl(ApiMetadata apiMetadata,
         ScheduledExecutorService executorForMetadataPoller,
         long metadataPollPeriod, Collection<String> components) {
      Validate.notNull(apiMetadata);
      // A period of zero means a single poll at construction, in which case no executor is
      // required.
      Validate.isTrue(metadataPollPeriod >= 0);
      if (components != null) {
         Validate.noNullElements(components);
      }
      if (metadataPollPeriod > 0) {
         Validate.notNull(executorForMetadataPoller);
      }
      this.apiMetadata = new CachingApiMetadataImpl(apiMetadata);
      // Copying the collection keeps later changes by the caller from affecting the components
      // polled.
      this.components = (components == null) ? null : new HashSet<String>(
            components); // defaults to all components
      // The first poll runs synchronously on the constructing thread; if it fails, construction
      // still succeeds and isInitialized stays false.
      new MetadataPoller().run(); // instant poll
      if (metadataPollPeriod > 0) {
         // The initial delay equals the period because the first poll has already run; the period
         // is in seconds.
         executorForMetadataPoller.scheduleAtFixedRate(new MetadataPoller(),
               metadataPollPeriod, metadataPollPeriod, TimeUnit.SECONDS);
      }
   }

   /**
    * Examples: "urn:vmomi:X" is returned as is; ("vm-1", "VirtualMachine") gives
    * "urn:vmomi:VirtualMachine:vm-1"; ("abc", "com.x.Tag") gives "urn:vapi:com.x.Tag:abc".
    */
   static String generateResourceId(String resourceId, String resourceType) {
      Validate.notNull(resourceId);
      Validate.notNull(resourceType);
      if (resourceId.startsWith(MO_REF_ID_PREFIX)) {
         // This is URN from vmomi
         return resourceId;
      }
      if (isMoRefType(resourceType)) {
         return String.format(AUTHZ_RES_ID_TEMPLATE, VMOMI_NSID, resourceType,
               resourceId);
      }

      return String.format(AUTHZ_RES_ID_TEMPLATE, VAPI_NSID, resourceType,
            resourceId);
   }

   /**
    * Determines whether the type is MoRef type or vAPI type. Type names cannot
    * contain '.' so the check is pretty simple.
    * 
    * @param resourceType
    * @return true if resourceType is a MoRef type, otherwise false
    */
   private static boolean isMoRefType(String resourceType) {
      // An empty type string has no dot and so counts as a MoRef type.
      if (resourceType.contains(".")) {
         return false;
      }
      return true;
   }

   /**
    * Strings become URNs, lists are flattened, and unset optionals add nothing. Other value kinds
    * are ignored. When two values yield the same URN, their privilege sets are merged.
    */
   private void populateUriValues(Map<String, Set<String>> accumulatedPrivs,
         DataValue dataValue, String resourceType, Set<String> privileges) {
      if (dataValue instanceof StringValue) {
         StringValue stringValue = (StringValue) dataValue;
         String uriValue = generateResourceId(stringValue.getValue(), resourceType);
         Set<String> existing = accumulatedPrivs.get(uriValue);
         // The union is built in a new set because the stored set may be the very privileges
         // object from metadata, put there by the branch below, and adding to it would alter that
         // metadata.
         if (existing != null && privileges != null) {
            Set<String> merged = new HashSet<String>(existing);
            merged.addAll(privileges);
            accumulatedPrivs.put(uriValue, merged);
         } else if (existing == null) {
            // A null privileges set is stored as is; a later value with the same URN then finds no
            // existing set and replaces the entry.
            accumulatedPrivs.put(uriValue, privileges);
         }
      } else if (dataValue instanceof ListValue) {
         ListValue listValue = (ListValue) dataValue;
         for (DataValue elementValue : listValue) {
            populateUriValues(accumulatedPrivs, elementValue, resourceType,
                  privileges);
         }
      } else if (dataValue instanceof OptionalValue) {
         OptionalValue optValue = (OptionalValue) dataValue;
         if (optValue.isSet()) {
            DataValue elementValue = optValue.getValue();
            populateUriValues(accumulatedPrivs, elementValue, resourceType,
                  privileges);
         }
      }
   }

   private void visitElementValue(Map<String, Set<String>> accumulatedPrivs,
         DataValue fieldValue, ParamPrivilegeInfo fieldPrivInfo,
         StructValue containerStructure) {
      String resourceType = null;
      try {
         // The actual resource type is resolved against the enclosing struct value; a
         // CoreException here means the metadata does not fit the input, reported as
         // ConfigurationException.
         resourceType = fieldPrivInfo.getActualResourceType(containerStructure);
      } catch (CoreException e) {
         throw new ConfigurationException(
               "Metadata mismatch while trying to get field resource type", e);
      }
      populateUriValues(accumulatedPrivs, fieldValue, resourceType,
            fieldPrivInfo.getPrivileges());
   }

   private void visitDataValue(Map<String, Set<String>> accumulatedPrivs,
         DataValue dataValue,
         Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo,
         String parentStructName, String parentFieldName) {

      if (dataValue instanceof StructValue) {
         StructValue structDataValue = (StructValue) dataValue;
         String structName = structDataValue.getName();
         String lookupKey = structName;
         // Structs named "map-entry" or ending in "-map_entry" are looked up by their parent
         // struct and field instead of their own name, e.g. field "tags" of "com.x.Spec" gives key
         // "com.x.Spec-tags".
         if ("map-entry".equals(structName) || structName.endsWith("-map_entry")) {
            lookupKey = new StringBuilder(String.valueOf(parentStructName)).append("-")
                  .append(parentFieldName).toString();
         }
         // Maps field name to its privilege info for this struct; it stays empty when the key is
         // absent, and then the fields are only walked for nested values.
         Map<String, ParamPrivilegeInfo> idFieldsMap = new HashMap<String, ParamPrivilegeInfo>();
         if (paramPrivilegeInfo.containsKey(lookupKey)) {
            List<ParamPrivilegeInfo> paramInfos = paramPrivilegeInfo.get(lookupKey);
            for (ParamPrivilegeInfo paramInfo : paramInfos) {
               idFieldsMap.put(paramInfo.getParamName(), paramInfo);
            }
         }

         if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                  "Processing following ID fields for '%s' structure: %s",
                  structName, idFieldsMap.keySet()));
         }
         for (String fieldName : structDataValue.getFieldNames()) {
            DataValue fieldValue = structDataValue.getField(fieldName);
            // An ID field is both turned into URNs and, below, still walked, so a struct, list or
            // optional ID field can also contain nested ID fields.
            if (idFieldsMap.containsKey(fieldName)) {
               visitElementValue(accumulatedPrivs, fieldValue,
                     idFieldsMap.get(fieldName), structDataValue);
            }
            if (fieldValue instanceof StructValue) {
               visitDataValue(accumulatedPrivs, fieldValue, paramPrivilegeInfo,
                     structName, fieldName);
            } else if (fieldValue instanceof OptionalValue) {
               visitOptionalValue(accumulatedPrivs, fieldValue,
                     paramPrivilegeInfo, structName, fieldName);
            } else if (fieldValue instanceof ListValue) {
               visitListValue(accumulatedPrivs, paramPrivilegeInfo, structName,
                     fieldName, fieldValue);
            }
         }
      } else if (dataValue instanceof ListValue) {
         visitListValue(accumulatedPrivs, paramPrivilegeInfo, parentStructName,
               parentFieldName, dataValue);
      } else if (dataValue instanceof OptionalValue) {
         visitOptionalValue(accumulatedPrivs, dataValue, paramPrivilegeInfo,
               parentStructName, parentFieldName);
      }
   }

   private void visitOptionalValue(Map<String, Set<String>> accumulatedPrivs,
         DataValue dataValue,
         Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo,
         String parentStructName, String parentFieldName) {
      OptionalValue optionalFieldValue = (OptionalValue) dataValue;
      // An unset optional adds nothing.
      if (optionalFieldValue.isSet()) {
         DataValue elementValue = optionalFieldValue.getValue();
         visitDataValue(accumulatedPrivs, elementValue, paramPrivilegeInfo,
               parentStructName, parentFieldName);
      }
   }

   private void visitListValue(Map<String, Set<String>> accumulatedPrivs,
         Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo,
         String structName, String fieldName, DataValue fieldValue) {
      ListValue elements = (ListValue) fieldValue;
      for (DataValue elementValue : elements) {
         visitDataValue(accumulatedPrivs, elementValue, paramPrivilegeInfo,
               structName, fieldName);
      }
   }

   @Override
   public Map<String, Set<String>> getPrivilegeInfo(String operationFullName,
         DataValue operationInput) throws AuthorizationException {
      // Both are required; an input that is not a StructValue fails with an uncaught
      // ClassCastException at the cast below.
      Validate.notNull(operationFullName);
      Validate.notNull(operationInput);

      OperationInfo operationMetadata = operationInfo.get(operationFullName);
      // Null, unlike an empty map, signals that the operation is unknown, as happens before any
      // poll has cached it.
      if (operationMetadata == null) {
         logger.warn(new StringBuilder("No metadata is available for operation: ")
               .append(operationFullName).toString());
         return null;
      }
      Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo = null;
      try {
         StructValue operationStructInput = (StructValue) operationInput;
         // The parser receives the input struct's name and every cached structure; if it reports
         // missing metadata the method also returns null.
         OperationMetadataParser operationParser = new OperationMetadataParser(
               operationMetadata, operationStructInput.getName(), structureInfo);
         paramPrivilegeInfo = operationParser.generatePrivilegeInfo();
      } catch (MetadataUnavailableException ex) {
         logger.warn(new StringBuilder(
               "Metadata is not avaialble for operation: ").append(
               operationFullName).toString(), ex);
         return null;
      }

      if (logger.isDebugEnabled()) {
         logger.debug(new StringBuilder(
               "Applying privileges for following structures on the actual operation input: ")
               .append(paramPrivilegeInfo.keySet()).toString());
      }
      return collectPriviligesForInputValue(operationFullName, operationInput,
            operationMetadata, paramPrivilegeInfo);
   }

   private Map<String, Set<String>> collectPriviligesForInputValue(
         String operationFullName, DataValue operationInput,
         OperationInfo operationMetadata,
         Map<String, List<ParamPrivilegeInfo>> paramPrivilegeInfo) {
      Map<String, Set<String>> accumulatedPrivs = new HashMap<String, Set<String>>();
      // The placeholder parent names are only used if the top-level input is itself a map-entry
      // struct, where no real parent exists.
      visitDataValue(accumulatedPrivs, operationInput, paramPrivilegeInfo,
            "no-parent---fake-name", "no-parent---fake-field");
      Set<String> operationPrivileges = operationMetadata.getPrivileges();
      if (operationPrivileges != null && operationPrivileges.size() > 0) {
         String operationURI = generateResourceId(operationFullName,
               VAPI_RESOURCE_TYPE);
         // This put replaces, rather than merges with, any field-derived entry that produced the
         // same URN.
         accumulatedPrivs.put(operationURI, operationPrivileges);
         if (logger.isDebugEnabled()) {
            logger.debug(String.format("Operation privileges for %s: %s",
                  operationFullName, operationPrivileges));
         }
      }
      return accumulatedPrivs;
   }

   @Override
   public boolean isInitialized() {
      return isInitialized.get();
   }
}
