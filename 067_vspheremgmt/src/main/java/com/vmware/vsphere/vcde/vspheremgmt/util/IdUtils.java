package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vim.external.ContentLibraryItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * URIs used: "urn:vmomi:typeName:value:serverGuid" Universal URN format
 *
 * Otherwise ids are passed in the format "value:serverGuid"
 *
 */
public class IdUtils {

   /**
    * Each constant pairs the id prefix (nick), as in "vm-12", with a VMODL type name. Nicks and
    * types must each be unique, because the lookup maps keep only the last constant for a key.
    */
   public enum Types {
      DOMAIN("domain", "ClusterComputeResource"),
      HOST_SYSTEM("host", "HostSystem"),
      VM("vm", "VirtualMachine"),
      DISTRIBUTED_VIRTUAL_PORT_GROUP("dvportgroup", "DistributedVirtualPortgroup"),
      RESOURCE_POOL("resgroup", "ResourcePool"),
      VIRTUAL_APP("resgroup-v", "VirtualApp"),
      DATA_STORE("datastore", "Datastore"),
      NETWORK("network", "Network"),
      OPAQUE_NETWORK("network-o", "OpaqueNetwork"),
      DATACENTER("datacenter", "Datacenter"),
      FOLDER("group", "Folder"),
      STORAGE_POD("group-p", "StoragePod"),
      COMPUTE_RESOURCE("domain-s", "ComputeResource");

      public String nick;
      public String type;
      private static Map<String, String> nickToTypeMap;
      private static Map<String, String> typeToNickMap;

      static {
         nickToTypeMap = new HashMap<>();
         typeToNickMap = new HashMap<>();
         for (Types typeEnum : values()) {
            nickToTypeMap.put(typeEnum.nick, typeEnum.type);
         }

         for (Types typeEnum : values()) {
            typeToNickMap.put(typeEnum.type, typeEnum.nick);
         }
      }

      Types(String nick, String type) {
         this.nick = nick;
         this.type = type;
      }

      public static String getType(String nick) {
         return nickToTypeMap.get(nick);
      }

      public static String getNick(String type) {
         return typeToNickMap.get(type);
      }

      /**
       * Splits at the first '-'. "resgroup-v7" yields "resgroup", and the following 'v' turns it
       * into "resgroup-v", so the result is "VirtualApp". "resgroup-12" stays "ResourcePool".
       * Returns null when the prefix is not a known nick.
       */
      public static String extractEntityType(String entityId) {
         int separatorIdx = entityId.indexOf(SEPERATOR);
         // -1 (no '-') and 0 (empty prefix) both mean the id carries no nick.
         if (separatorIdx < 1) {
            return null;
         }

         // We have the enum nick value
         String entityTypeStr = entityId.substring(0, separatorIdx);
         // resgroup- has two different values and the id looks like resgroup-v1
         if (entityTypeStr.equals(RESOURCE_POOL.nick)) {
            if (entityId.charAt(separatorIdx + 1) == 'v') {
               entityTypeStr += "-v";
            }
         } else if (entityTypeStr.equals(FOLDER.nick)) {
            if (entityId.charAt(separatorIdx + 1) == 'p') {
               entityTypeStr += "-p";
            }
         } else if (entityTypeStr.equals(DOMAIN.nick)) {
            if (entityId.charAt(separatorIdx + 1) == 's') {
               entityTypeStr += "-s";
            }
         } else if (entityTypeStr.equals(NETWORK.nick)) {
            if (entityId.charAt(separatorIdx + 1) == 'o') {
               entityTypeStr += "-o";
            }
         }

         return getType(entityTypeStr);
      }
   }

   private static final Logger logger = LoggerHelper.getLogger(IdUtils.class);
   private static final String URI_DELIMITER = ":";
   public static final String VAPI_PREFIX = "urn:vapi:";
   public static final String DOCUMENT_PREFIX = "urn:vmomi:";
   private static final String DOCUMENT_URI_FORMAT = "urn:vmomi:%s:%s:%s";
   private static String MOREF_STRING_FORMAT_FULL = "urn:vmomi:%s:%s:%s"; // 0 - MOREF type, 1 -
                                                                          // MOREF value string, 2 -
                                                                          // VCGUID
   private static String MOREF_STRING_FORMAT = "urn:vmomi:%s:%s"; // 0 - MOREF type, 1 - MOREF value
                                                                  // string
   private static volatile String cachedServerGuid = null;

   private static String VAPI_ID_STRING_FORMAT = "%s:%s"; // vim format id + vim server guid
   private static final char SEPERATOR = '-';
   private static final String MOREF_VALUE_FORMAT = "%s-%d";

   private static final List<String> TAG_TYPES = Arrays.asList(new String[] { "InventoryServiceCategory",
         "InventoryServiceTag" });
   private static Random randomNumber = new Random();

   private static VcVimHandleFactory vcVimHandleFactory;

   /**
    * An instance setter fills a static field. Static methods that need the server guid work only
    * after some instance has been wired.
    */
   @Autowired
   public void setVcVimHandleFactory(VcVimHandleFactory vcVimHandleFactory) {
      IdUtils.vcVimHandleFactory = vcVimHandleFactory;
   }

   /**
    * Creates a URI containing vc Guid, type and mo value
    *
    * @param moType moref type
    * @param moRef moref value
    * @param vcGuid virtual center Guid
    *
    * @return URI containing vc Guid, type and mo value
    */
   public static URI getUri(String moType, String moRef, String vcGuid) {
      String formatedString = String.format(MOREF_STRING_FORMAT_FULL, moType, moRef, vcGuid);
      return URI.create(formatedString);
   }

   /**
    * Creates a URI containing type and mo value
    *
    * @param moType moref type
    * @param moRef moref value
    *
    * @return URI containing type and mo value
    */
   public static URI getUri(String moType, String moRef) {
      String formatedString = String.format(MOREF_STRING_FORMAT, moType, moRef);
      return URI.create(formatedString);
   }

   /**
    * Extracts the VC GUID from the uri
    *
    * @param uri
    *
    * @return VC GUID
    *
    * @throws RuntimeException server guid unavailable
    */
   public static String getVcGUID(URI uri) {
      ManagedObjectReference moRef = getMoRef(uri);
      // Both a null and an empty guid are rejected.
      if (moRef.getServerGuid() != null && !moRef.getServerGuid().isEmpty()) {
         return moRef.getServerGuid();
      } else {
         throw new RuntimeException(
               new StringBuilder().append("No serverGuid available for URI: ").append(uri).toString());
      }
   }

   /**
    * Extracts the Moref string from the uri
    *
    * @param uri
    *
    * @return Moref Value as a string
    */
   public static String getMorefAsString(URI uri) {
      return getMoRef(uri).getValue();
   }

   /**
    * Extracts the Moref from the uri
    *
    * @param uri
    *
    * @return Moref Value
    *
    * @throws IllegalArgumentException if URI cannot be converted into a {@link ManagedObjectReference}
    */
   public static ManagedObjectReference getMoRef(URI uri) throws IllegalArgumentException {

      // Re-parsed from the string so that a URI holding a short id such as "vm-12:g1" is expanded
      // before splitting.
      final URI verifiedUri = getUriStrict(uri.toString());
      ManagedObjectReference moRef = tryGetMoRef(verifiedUri);
      if (moRef == null) {
         throw new IllegalArgumentException(String.format(
               "Invalid Uri format: %s. Expected input should be in format %s<mo-type>:<mo-id>:<server-guid>",
               uri, DOCUMENT_PREFIX));
      }
      return moRef;
   }

   public static ManagedObjectReference getMoRefAllowNull(URI uri) throws IllegalArgumentException {
      if (uri != null) {
         return getMoRef(uri);
      }
      return null;
   }

   /**
    * Extracts the Moref from the vapi id
    *
    * @param vapiId
    *
    * @return Moref Value
    *
    * @throws IllegalArgumentException if vapiId cannot be converted into a {@link ManagedObjectReference}s
    * @see #getMoRef(URI)
    */
   public static ManagedObjectReference getMoRef(String vapiId) throws IllegalArgumentException {
      URI uri = getUri(vapiId);
      return getMoRef(uri);
   }

   /**
    * Returns ManagedObjectReference.
    * If <i>vapiId</i> is in document format, then the type from the id will be used
    * Otherwise, the method can convert entity id of format <entity-type-prefix>-<value>,
    * where <entity-type-prefix> should be a key of {@link IdUtils.Types}, like "vm" for virtual machines
    *
    * @param vapiId
    *
    * @return Moref Value
    *
    * @throws IllegalArgumentException if vapiId cannot be converted into a {@link ManagedObjectReference}s
    */
   public static ManagedObjectReference getTypedMoRef(String vapiId, String type) {

      Assert.notNull(vapiId, "vapiId cannot be null");
      Assert.notNull(type, "type cannot be null");
      // A short id with a known nick already parses here and takes its type from the nick, not
      // from type. The given type applies only when this returns null.
      ManagedObjectReference moRef = tryGetMoRef(vapiId);
      if (moRef == null) {
         // entity ids are in format of <value>:<serverguid>
         String[] elements = vapiId.split(URI_DELIMITER);
         // "x7" gives (type, "x7"), and "x7:g1" gives (type, "x7", "g1").
         if (elements.length == 1) {
            return new ManagedObjectReference(type, elements[0]);
         } else if (elements.length == 2) {
            return new ManagedObjectReference(type, elements[0], elements[1]);
         } else {
            throw new IllegalArgumentException(String.format(
                  "Invalid vapiId format: %s. Expected input should be in format %s<mo-type>:<mo-id>[:<server-guid>] or <mo-id>[:<server-guid>]",
                  vapiId, DOCUMENT_PREFIX));
         }
      }
      return moRef;
   }

   public static ManagedObjectReference getMoRefAllowNull(String uri) throws IllegalArgumentException {
      if (uri != null) {
         return getMoRef(uri);
      }
      return null;
   }

   /**
    * Gets a valid moref if the moref in the given id is compatible with the given vim type. Otherwise
    * returns null.
    * See also {@link VmodlTypeMap#getVmodlType(Class)}.
    *
    * @param id
    * @param vimClass
    * @return the moref, or null if it is not compatible
    */
   public static ManagedObjectReference getValidatedMoRef(String id, Class<?> vimClass) {

      ManagedObjectReference moRef = tryGetMoRef(id);
      if (moRef == null) {
         return null;
      }

      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType expectedVmodlType = typeMap.getVmodlType(vimClass);
      assert expectedVmodlType != null : new StringBuilder().append("No VMODL type defined for ").append(vimClass)
            .toString();

      VmodlType givenVmodlType = typeMap.getVmodlType(moRef.getType());
      // A type name unknown to the type map gives null instead of an exception.
      if (givenVmodlType == null) {
         return null;
      }

      // Subtypes are accepted: the moref type only needs to be assignable to vimClass.
      if (expectedVmodlType.getTypeClass().isAssignableFrom(givenVmodlType.getTypeClass())) {
         return moRef;
      }

      return null;
   }

   public static ManagedObjectReference getMoRef(String type, String value) {
      // Interned so morefs of the same type share one type string.
      return new ManagedObjectReference(type.intern(), value);
   }

   /**
    * Checks if the given vapi id is a moref
    *
    * @param vapiId
    *
    * @return true if successfully parses into a moref, else false
    */
   public static boolean isMoRef(String vapiId) {
      final ManagedObjectReference moRef = tryGetMoRef(vapiId);
      if (moRef != null) {
         return true;
      }
      return false;
   }

   /**
    * Checks if the given vapi id is a valid moref of the given type
    *
    * @param vapiId
    * @param vimClass
    *
    * @return true if id is a valid moref of the given type, else false
    *
    * @see #getValidatedMoRef(String, Class)
    */
   public static boolean isValidMoRef(String vapiId, Class<?> vimClass) {
      final ManagedObjectReference moRef = getValidatedMoRef(vapiId, vimClass);
      if (moRef != null) {
         return true;
      }
      return false;
   }

   @VisibleForTesting
   static ManagedObjectReference tryGetMoRef(String vapiId) {
      URI uri = null;
      try {
         uri = getUriStrict(vapiId);
      } catch (IllegalArgumentException e) {
         return null;
      }

      return tryGetMoRef(uri);
   }

   private static ManagedObjectReference tryGetMoRef(URI uri) {
      // Parts are counted from "urn". Four parts are urn:vmomi:type:value, and a fifth part is the
      // server guid. Any other count yields null, including a value that itself contains ':'.
      String[] uriElements = uri.toString().split(URI_DELIMITER);

      if (uriElements.length == 4) {
         return new ManagedObjectReference(uriElements[2].intern(), uriElements[3]);
      } else if (uriElements.length == 5) {
         return new ManagedObjectReference(uriElements[2].intern(), uriElements[3], uriElements[4].intern());
      }

      return null;
   }

   /**
    * Builds a URI from mo ref
    *
    * @param moRef : the mo ref
    *
    * @return a URI consisting of the moref type, mo value, and server GUID
    */
   public static URI getUri(ManagedObjectReference moRef) {
      // A blank guid is dropped, giving the four-part form.
      if (StringUtils.isNotBlank(moRef.getServerGuid())) {
         return URI.create(String.format(MOREF_STRING_FORMAT_FULL, moRef.getType(), moRef.getValue(),
               moRef.getServerGuid()));
      }

      return URI.create(String.format(MOREF_STRING_FORMAT, moRef.getType(), moRef.getValue()));
   }

   public static String getVapiIdWithoutServerGuid(String vapiId) {
      String[] uriElements = vapiId.split(URI_DELIMITER);

      // Only five-part URIs and two-part "value:guid" ids carry a guid. "vm-12:g1" becomes
      // "vm-12". A four-part URI or a bare value is returned as is.
      if (uriElements.length != 5 && uriElements.length != 2) {
         return vapiId;
      }
      return StringUtils.substringBeforeLast(vapiId, URI_DELIMITER);
   }

   public static String getVapiIdWithServerGuid(String vapiId, String serverGuid) {

      String vapiIdWithoutServerGuid = getVapiIdWithoutServerGuid(vapiId);
      // The guid is always appended: "vm-12:g1" with "g2" gives "vm-12:g2".
      return String.format(VAPI_ID_STRING_FORMAT, vapiIdWithoutServerGuid, serverGuid);
   }

   public static List<URI> morefToUris(Collection<ManagedObjectReference> morefs) {
      List<URI> result = new ArrayList<>(morefs.size());
      for (ManagedObjectReference moref : morefs) {
         URI uri = getUri(moref);
         result.add(uri);
      }

      return result;
   }

   public static List<String> morefToVapiIds(Collection<ManagedObjectReference> morefs) {
      List<String> result = new ArrayList<>(morefs.size());
      for (ManagedObjectReference moref : morefs) {
         final String vapiId = toVapiId(moref);
         result.add(vapiId);
      }
      return result;
   }

   /**
    * Builds a random URI from mo type and random id
    *
    * @param type
    *
    * @return URI
    */
   public static URI getRandomMoRefUri(String type) {
      // The value is the nick plus a random 0 to 99999, such as "vm-4821", paired with a fresh
      // random UUID as server guid. Uniqueness is not checked. A type without a nick gives a value
      // starting with "null-".
      String moValue = String.format(MOREF_VALUE_FORMAT, Types.getNick(type), randomNumber.nextInt(100000));
      return URI.create(String.format(MOREF_STRING_FORMAT_FULL, type, moValue, UUID.randomUUID()));
   }

   public static URI getMoRefUri(String type, String value) {
      return URI.create(String.format(MOREF_STRING_FORMAT, type, value));
   }

   public static URI getUri(String vapiId) {

      Assert.notNull(vapiId, "vapiId cannot be null");
      String uriId = vapiId;
      // A short id gets its type from its nick and is wrapped, so "vm-12:g1" becomes
      // "urn:vmomi:VirtualMachine:vm-12:g1". An unknown nick falls back to VirtualMachine here,
      // whereas getUriStrict throws.
      if (isNewFormat(vapiId)) {
         String entityType = Types.extractEntityType(vapiId);
         if (entityType == null) {
            logger.debug("Id isn't in legal format <type-nick>-id, setting type to be virtual machine");
            entityType = Types.VM.type;
         }
         uriId = String.format(MOREF_STRING_FORMAT, entityType, vapiId);
      }
      return URI.create(uriId);
   }

   public static URI getUriStrict(String vapiId) {

      Assert.notNull(vapiId, "vapiId cannot be null");
      String uriId = vapiId;
      // Same expansion as getUri, but an unknown nick is an error. tryGetMoRef uses this variant,
      // so there such an id yields null.
      if (isNewFormat(vapiId)) {
         String entityType = Types.extractEntityType(vapiId);
         if (entityType == null) {
            throw new IllegalArgumentException("Id isn't in legal format <type-nick>-id.");
         }
         uriId = String.format(MOREF_STRING_FORMAT, entityType, vapiId);
      }
      return URI.create(uriId);
   }

   /**
    * "vm-12" and "vm-12:g1" count as short ids. "urn:vmomi:VirtualMachine:vm-12:g1" splits into
    * five parts and does not. A single part that parses as a UUID is not a short id, so it reaches
    * URI.create unchanged.
    */
   private static boolean isNewFormat(String vapiId) {
      // entity ids are in format of <value>:<serverguid>
      // A moref uri is in given format urn:vmomi:<type>:<value>:<serverguid>
      String[] uriElements = vapiId.split(URI_DELIMITER);

      // the assumption here is that the vapi id is either VM:MOREF:vrm_id_vmNamespace,
      // urn:vmomi:VirtualMachine:0:SERVER_GUID, MOREF:vrm_id_vmNamespace or urn:vmomi:VirtualMachine:MOREF

      // checks for DB id format
      if (uriElements.length == 1) {
         try {

            if (isUuid(vapiId)) {
               return false;
            }
         } catch (IllegalArgumentException e) {
            // ignore
         }
      }

      if (uriElements.length == 1 || uriElements.length == 2) {
         return true;
      }

      return false;
   }

   public static Collection<URI> vapiIdToUris(Collection<String> vapiIds) {
      Collection<URI> result = new ArrayList<>(vapiIds.size());
      for (String vapiId : vapiIds) {
         URI uri = getUri(vapiId);

         result.add(uri);
      }

      return result;
   }

   public static Collection<ManagedObjectReference> vapiIdToMorefs(Collection<String> vapiIds) {
      Collection<ManagedObjectReference> result = new ArrayList<>(vapiIds.size());
      for (String vapiId : vapiIds) {
         ManagedObjectReference moRef = getMoRef(vapiId);

         result.add(moRef);
      }
      return result;
   }

   public static String toVapiId(URI uri) {
      final ManagedObjectReference moRef = tryGetMoRef(uri);
      if (moRef != null) {
         return toVapiId(moRef);
      }
      // A URI that does not parse as a moref is returned as its string form.
      return uri.toString();
   }

   public static String toVapiId(ManagedObjectReference moRef) {
      // Tags and categories are the only 2 entities where the entire moref uri is used
      if (TAG_TYPES.contains(moRef.getType())) {
         return getUri(moRef).toString();
      } else if (moRef.getServerGuid() != null) {
         return String.format(VAPI_ID_STRING_FORMAT, moRef.getValue(), moRef.getServerGuid());
      } else {
         return moRef.getValue();
      }
   }

   public static String toVapiIdWithoutServerGuid(URI uri) {
      final ManagedObjectReference moRef = tryGetMoRef(uri);
      if (moRef != null) {
         return toVapiIdWithoutServerGuid(moRef);
      }
      return uri.toString();
   }

   public static String toVapiIdWithoutServerGuid(ManagedObjectReference moRef) {
      return moRef.getValue();
   }

   public static ManagedObjectReference toMoRef(Class<?> type, String cisId, String serverGuid)
         throws IllegalArgumentException {
      if (StringUtils.isBlank(cisId)) {
         throw new IllegalArgumentException("Managed object ID cannot be null or empty");
      }
      String vimId = null;

      // Only content libraries and their items are supported. The cis id gets a "clib-" or
      // "clibitem-" prefix, and toCisId strips the same prefix.
      if (ContentLibrary.class.equals(type)) {
         // For library, it should be "clib-f19a1e65-87cd-4c7f-82a4-f5593c6b7899"
         vimId = new StringBuilder().append("clib-").append(cisId).toString();
      } else if (ContentLibraryItem.class.equals(type)) {
         // For library item, it should be "clibitem-aab3e05a-eab5-432b-82a2-9537b75c91a9"
         vimId = new StringBuilder().append("clibitem-").append(cisId).toString();
      } else {
         throw new RuntimeException(new StringBuilder().append("Unknown type:").append(type).toString());
      }
      // A null guid falls back to getServerGuid, which may borrow a handle on first use.
      if (serverGuid == null) {
         serverGuid = getServerGuid();
      }
      return new ManagedObjectReference(VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName(),
            vimId, serverGuid);
   }

   public static String toCisId(ManagedObjectReference moref) {
      String cisId = null;
      if (checkMoRefType(moref, ContentLibrary.class)) {
         // For library, it is "clib-f19a1e65-87cd-4c7f-82a4-f5593c6b7899"
         cisId = moref.getValue().replaceFirst("clib-", "");
      } else if (checkMoRefType(moref, ContentLibraryItem.class)) {
         // For library item, it is "clibitem-aab3e05a-eab5-432b-82a2-9537b75c91a9"
         cisId = moref.getValue().replaceFirst("clibitem-", "");
      } else {
         throw new RuntimeException(new StringBuilder().append("Unknown type:").append(moref.getType()).toString());
      }
      return cisId;
   }

   public static boolean checkMoRefType(ManagedObjectReference moref, Class<?> type) {
      VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
      // Requires the exact same VMODL type, so a subtype does not match here, unlike
      // getValidatedMoRef.
      return (vmodlTypeMap.getVmodlType(type).equals(vmodlTypeMap.getVmodlType(moref.getType())));
   }

   /**
    * Creates the document id or document URI (of format:
    * urn:vmomi:VirutalMachine:vm-134:SERVER_GUID) given the moRef
    *
    * @param moRef
    * @return the document URI
    */
   public static URI createDocumentUri(ManagedObjectReference moRef) {

      try {
         if (moRef.getType() == null) {
            throw new IllegalArgumentException(
                  new StringBuilder().append("moRef type null for given moRef : ").append(moRef).toString());
         }

         if (moRef.getValue() == null) {
            throw new IllegalArgumentException(
                  new StringBuilder().append("moRef value null for given moRef : ").append(moRef).toString());
         }

         if (moRef.getServerGuid() == null) {
            throw new IllegalArgumentException(
                  new StringBuilder().append("moRef serverguid null for given moRef : ").append(moRef).toString());
         }

         // All three parts are required here, unlike getUri(ManagedObjectReference), which drops a
         // blank guid.
         return new URI(
               String.format(DOCUMENT_URI_FORMAT, moRef.getType(), moRef.getValue(), moRef.getServerGuid()));
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Converts the given URIs to morefs.
    */
   public static ManagedObjectReference[] convertToMoRefs(List<URI> uris) {
      ManagedObjectReference[] moRefs = new ManagedObjectReference[uris.size()];
      for (int i = 0; i < uris.size(); i++) {
         moRefs[i] = getMoRef(uris.get(i));
      }
      return moRefs;
   }

   public static String addServerGuid(String id) {
      // "vm-12" becomes "vm-12:" followed by the cached server guid.
      return new StringBuilder().append(id).append(":").append(getServerGuid()).toString();
   }

   @SneakyThrows
   public static String getServerGuid() {
      // Fetched from a borrowed handle only while nothing is cached, then kept for the life of the
      // class. The handle is returned by try-with-resources.
      if (cachedServerGuid == null) {
         try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
            cachedServerGuid = vcVimHandle.getServerGuid();
         }
      }
      assert cachedServerGuid != null;
      return cachedServerGuid;
   }

   public static String removeServerGuid(String idWithGuid) {
      // Cuts at the last ':', so "vm-12:g1" gives "vm-12". An id without ':' makes substring
      // throw.
      return idWithGuid.substring(0, idWithGuid.lastIndexOf(':'));
   }

   public static URI createNoSchemeURI() {
      return URI.create(UUID.randomUUID().toString());
   }

   public static boolean isUuid(String value) {
      try {
         UUID.fromString(value);
      } catch (IllegalArgumentException e) {
         return false;
      }
      return true;
   }
}
