/*
 * Answers data queries for the imagebuilder:Depot type by reading depots from the Image Builder
 * depot manager of a vCenter chosen by GUID. A query reaches it either as a relation from a
 * vCenter object (all depots, or only user-created ones) or as a depot URI identity. Both paths
 * wrap each DepotSpec with its vCenter GUID in a DepotInfo. retrieveBaseProperties then builds one
 * value array per property in the same order as those DepotInfo objects, and the iconId derived
 * property is computed from the status and type values at each index. sourceObjectToReference
 * turns a DepotInfo back into the URI form that the identity query parses.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.imagebuilder.fault.DatabaseError;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.depot.DepotType;
import com.vmware.vsphere.client.h5.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@type(DepotDataProviderAdapter.TYPE_NAME)
public class DepotDataProviderAdapter extends AdDataProviderAdapterBase {
   /**
    * Base property names, each handled by retrieveBaseProperties; iconId below is not a base
    * property and is produced by the derived property in initDerivedProperties.
    */
   public static final String DEPOT_URL_PROP = "url";
   public static final String DEPOT_TYPE_PROP = "depotType";
   public static final String DEPOT_NAME_PROP = "name";
   public static final String DEPOT_STATUS_PROP = "status";
   public static final String DEPOT_LAST_UPDATED_PROP = "lastUpdated";
   public static final String DEPOT_VIBS_PROP = "vibs";
   public static final String DEPOT_VC_REF_PROP = "vcRef";
   public static final String DEPOT_ICON_ID_PROP = "iconId";

   // Relation
   private final static String RELATION_IMAGE_BUILDER_DEPOTS = "imageBuilderDepots";
   /**
    * Relation names matched in filterObjects(RelationalConstraint): the first yields every depot
    * of the target vCenter, this one only depots of type User.
    */
   private final static String RELATION_USER_CREATED_IMAGE_BUILDER_DEPOTS
      = "userCreatedImageBuilderDepots";

   public final static String TYPE_NAME = "imagebuilder:Depot";

   /**
    * Shared zero-length result, also passed to toArray so the user-depot list comes back as a
    * DepotInfo array.
    */
   private final static DepotInfo[] EMPTY_RESULT = new DepotInfo[0];

   /**
    * Icon ids returned by the iconId derived property; online depots are split by whether their
    * status is Error.
    */
   private static final String DEPOT_STATUS_ONLINE_CONNECTED = "onlineConnected";
   private static final String DEPOT_STATUS_ONLINE_DISCONNECTED = "onlineDisconnected";
   private static final String DEPOT_STATUS_USER = "user";
   private static final String DEPOT_STATUS_OFFLINE = "offline";

   private static final Log _logger = LogFactory.getLog(DepotDataProviderAdapter.class);

   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;
   private final ObjectReferenceService _objectReferenceService;

   public DepotDataProviderAdapter(
         QueryExecutor queryExecutor,
         ImageBuilderServiceFactory imageBuilderServiceFactory,
         ObjectReferenceService objectReferenceService) {

      super(queryExecutor);

      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   protected Set<String> initBaseProperties() {
      // Every name in this set has a branch in retrieveBaseProperties, so adding one here needs a
      // matching branch there, or its values stay null.
      return Sets.newHashSet(
         DEPOT_URL_PROP, DEPOT_TYPE_PROP, DEPOT_NAME_PROP, DEPOT_STATUS_PROP,
         DEPOT_LAST_UPDATED_PROP, DEPOT_VIBS_PROP, DEPOT_VC_REF_PROP);
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      HashMap<String, DerivedProperty> result = new HashMap<>();

      result.put(DEPOT_ICON_ID_PROP, new DerivedProperty<DepotInfo>() {
         @Override
         protected Object getValue(DepotInfo depotInfo, BasePropertyHolder inputValues) {
            // The type input is the DepotType string written by retrieveBaseProperties, so it is
            // compared with DepotType.toString() values rather than with DepotSpec.Type.
            final String depotType = inputValues.getInput(DEPOT_TYPE_PROP);

            if (DepotType.ONLINE.toString().equals(depotType)) {
               // The status input is the raw DepotSpec.State object stored by
               // retrieveBaseProperties, not a string, so it is compared by reference.
               final DepotSpec.State depotState =
                     inputValues.getInput(DepotDataProviderAdapter.DEPOT_STATUS_PROP);

               // Example: an online depot whose status is Error gives "onlineDisconnected"; any
               // other state, null included, gives "onlineConnected".
               if (depotState == DepotSpec.State.Error) {
                  return DEPOT_STATUS_ONLINE_DISCONNECTED;

               } else {
                  return DEPOT_STATUS_ONLINE_CONNECTED;
               }
            } else if (DepotType.USER.toString().equals(depotType)) {
               return DEPOT_STATUS_USER;
            } else if (DepotType.ZIP.toString().equals(depotType)) {
               return DEPOT_STATUS_OFFLINE;
            } else {
               // A type string matching none of the three DepotType values is logged and yields a
               // null icon id for that depot only.
               _logger.error("Unexpected depot type: " + depotType);
               return null;
            }
         }

         @Override
         public String[] getInputPropertyNames() {
            // Both names must be among the base values passed to getValues, since DerivedProperty
            // asserts their presence and getInput reads them by index.
            return new String[] { DEPOT_STATUS_PROP, DEPOT_TYPE_PROP };
         }
      });

      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      HashMap<String, RelatedProperty> result = new HashMap<>();

      // grantedPrivileges is tied to the vcRef property, which holds the root folder of the
      // depot's vCenter.
      result.put("grantedPrivileges",
         new RelatedProperty("grantedPrivileges", DepotDataProviderAdapter.DEPOT_VC_REF_PROP));

      return result;
   }

   @Override
   protected DepotInfo[] getEmptyResult() {
      return EMPTY_RESULT;
   }

   @Override
   protected Object[] filterObjects(
         RelationalConstraint c, Map<String, Object> requestContext) {

      // The related object is cast to a ManagedObjectReference; its server GUID selects the Image
      // Builder service and is stored in every DepotInfo built here.
      if (RELATION_IMAGE_BUILDER_DEPOTS.equals(c.relation)) {
         if (c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
            ManagedObjectReference target = (ManagedObjectReference) oic.target;

            DepotSpec[] depotSpecs = getDepots(target.getServerGuid());
            // A null depot list is treated as zero depots, giving an empty array.
            int numberOfDepots = depotSpecs == null ? 0 : depotSpecs.length;
            DepotInfo[] result = new DepotInfo[numberOfDepots];
            for (int i = 0; i < result.length; i++) {
               result[i] = new DepotInfo(target.getServerGuid(), depotSpecs[i]);
            }

            return result;
         }
      } else if (RELATION_USER_CREATED_IMAGE_BUILDER_DEPOTS.equals(c.relation)) {
         if (c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
            ManagedObjectReference target = (ManagedObjectReference) oic.target;

            DepotSpec[] depotSpecs = getDepots(target.getServerGuid());
            ArrayList<DepotInfo> result = new ArrayList<>();
            int numberOfDepots = depotSpecs == null ? 0 : depotSpecs.length;
            for (int i = 0; i < numberOfDepots; i++) {
               // Example: depots of types Online, User and Offline produce a single DepotInfo
               // here, for the User depot.
               if (depotSpecs[i].type == DepotSpec.Type.User) {
                  result.add(new DepotInfo(target.getServerGuid(), depotSpecs[i]));
               }
            }

            return result.toArray(EMPTY_RESULT);
         }
      }

      // Other relations, and relations whose related constraint is not an identity constraint,
      // match nothing.
      return EMPTY_RESULT;
   }

   @Override
   protected Object[] filterObjects(
         ObjectIdentityConstraint c, Map<String, Object> requestContext) {

      // References of another type are rejected before the target is cast to URI.
      if (!CommonReferenceUtil.isReferenceOfType(c.target, TYPE_NAME, _objectReferenceService)) {
         return EMPTY_RESULT;
      }

      URI targetUri = (URI) c.target;
      String vcGuid = DepotReferenceUtil.getVcGuid(targetUri);
      String depotUrl = DepotReferenceUtil.getDepotUrl(targetUri);

      ImageBuilderService ib = _imageBuilderServiceFactory.getService(vcGuid);
      DepotManager dm = ib.getDepotManager();
      // Filtering by the depot URL parsed from the reference means at most one spec is expected
      // back.
      DepotManager.DepotFilterSpec filter = new DepotManager.DepotFilterSpec(depotUrl);
      DepotSpec[] depotSpecs;
      try {
         depotSpecs = dm.GetDepots(filter);
      } catch (DatabaseError e) {
         depotSpecs = null;
      }

      // With assertions disabled, any matches after the first are ignored.
      assert depotSpecs == null || depotSpecs.length <= 1;
      if (depotSpecs == null || depotSpecs.length == 0) {
         return EMPTY_RESULT;
      } else {
         return new DepotInfo[] { new DepotInfo(vcGuid, depotSpecs[0]) };
      }
   }

   @Override
   protected Map<String, Object[]> retrieveBaseProperties(
         Set<String> propertyNames, Object[] sourceObjectRefs, Map<String, Object> requestContext) {

      // The source objects are the DepotInfo arrays returned by the two filterObjects methods.
      assert sourceObjectRefs instanceof DepotInfo[];
      DepotInfo[] depotInfos = (DepotInfo[]) sourceObjectRefs;

      Map<String, Object[]> result = new HashMap<>();

      for (String pn : propertyNames) {
         // Each property gets an array parallel to depotInfos: index i of every array describes
         // depotInfos[i], which DerivedProperty relies on when it reads inputs by index.
         Object[] valuesPerProperty = new Object[depotInfos.length];

         if (DEPOT_URL_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.depotIndexUrl;
            }

         } else if (DEPOT_TYPE_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               // An unexpected DepotSpec type throws IllegalStateException from
               // translateDepotType, failing the whole property request.
               valuesPerProperty[i] = translateDepotType(depotInfos[i].spec.type).toString();
            }

         } else if (DEPOT_NAME_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.name;
            }

         } else if (DEPOT_STATUS_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               // Status is stored as the DepotSpec.State object itself, which the iconId
               // derivation compares against DepotSpec.State.Error.
               valuesPerProperty[i] = depotInfos[i].spec.status;
            }

         } else if (DEPOT_LAST_UPDATED_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.lastConnected;
            }

         } else if (DEPOT_VIBS_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               // Each depot costs a separate package query against the depot manager, so this
               // property grows with the number of depots requested.
               valuesPerProperty[i] = getDepotVibs(depotInfos[i].vcGuid, depotInfos[i].spec);
            }

         } else if (DEPOT_VC_REF_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = ManagedObjectUtil.getRootFolder(depotInfos[i].vcGuid);
            }
         }

         // A requested name without a branch above still gets an entry, filled with nulls.
         result.put(pn, valuesPerProperty);
      }

      return result;
   }

   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      assert sourceObject instanceof DepotInfo;
      DepotInfo di = (DepotInfo) sourceObject;
      // The reference is built from the GUID and index URL, the same two fields DepotInfo equality
      // uses and filterObjects(ObjectIdentityConstraint) parses back.
      return DepotReferenceUtil.createRef(di.vcGuid, di.spec.depotIndexUrl);
   }

   /**
    * Returns every depot of the vCenter; a DatabaseError is wrapped unchecked, so relational
    * queries fail rather than return an empty list.
    */
   private DepotSpec[] getDepots(String vcGuid) {
      try {
         ImageBuilderService ib = _imageBuilderServiceFactory.getService(vcGuid);
         DepotManager dm = ib.getDepotManager();
         return dm.GetDepots(null);
      } catch (DatabaseError e) {
         throw new RuntimeException(e);
      }
   }

   private URI[] getDepotVibs(String vcGuid, DepotSpec depotSpec) {
      assert depotSpec != null;

      _logger.debug("Retrieving VIB packages in depot: " + depotSpec.depotIndexUrl);
      long start = System.currentTimeMillis();

      DepotManager dm = _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();
      DepotManager.VibPackageFilterSpec filterSpec =
            VibPackageDataProviderAdapter.createEmptyVibPackageFilterSpec();
      // Restricts the package query to this depot's index URL.
      filterSpec.matchDepotUrl = new String[] {depotSpec.depotIndexUrl};

      VibPackageSpec[] rawVibs;
      try {
         rawVibs = dm.queryPackages(filterSpec);
      } catch (NotFound e) {
         throw new RuntimeException("Error while querying packages", e);
      }

      // A null package list gives an empty array; each package becomes a reference built from the
      // vCenter GUID and the package Guid.
      URI[] result = rawVibs == null ? new URI[0] : new URI[rawVibs.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = VibPackageReferenceUtil.createRef(vcGuid, rawVibs[i].Guid);
      }

      long time = System.currentTimeMillis() - start;
      _logger.debug("Retrieving VIB packages for depot: " + depotSpec.depotIndexUrl + " took " + time
            + "ms");
      return result;
   }

   /**
    * Offline maps to ZIP, Online to ONLINE and User to USER; any other value, null included,
    * throws.
    */
   private static DepotType translateDepotType(DepotSpec.Type type) {
      if (type == DepotSpec.Type.Offline) {
         return DepotType.ZIP;
      } else if (type == DepotSpec.Type.Online) {
         return DepotType.ONLINE;
      } else if (type == DepotSpec.Type.User) {
         return DepotType.USER;
      } else {
         throw new IllegalStateException("Depot type of unexpected value: " + type);
      }
   }

   /**
    * Pairs a DepotSpec with the vCenter GUID it was read from, which is needed later for
    * references, VIB queries and the vcRef root folder.
    */
   private static class DepotInfo {
      final String vcGuid;
      final DepotSpec spec;

      DepotInfo(String vcGuid, DepotSpec spec) {
         this.vcGuid = vcGuid;
         this.spec = spec;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (other == null || getClass() != other.getClass()) {
            return false;
         }

         DepotInfo o = (DepotInfo) other;
         // Equality uses only the GUID and index URL, so two specs of the same depot with
         // different status or name are equal.
         return vcGuid.equals(o.vcGuid) && spec.depotIndexUrl.equals(o.spec.depotIndexUrl);
      }

      @Override
      public int hashCode() {
         // Hashes the same two fields used by equals, keeping the two consistent.
         return 17 * vcGuid.hashCode() + 31 * spec.depotIndexUrl.hashCode();
      }
   }
}
