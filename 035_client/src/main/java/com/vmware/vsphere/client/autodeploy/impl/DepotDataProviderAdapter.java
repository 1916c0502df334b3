package com.vmware.vsphere.client.autodeploy.impl;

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
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.autodeploy.depot.DepotType;
import com.vmware.vsphere.client.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data provider adapter for ImageBuilder depots.
 * 
 * The adapter will query for depots in the Auto Deploy server and transform these object to data service
 * objects and handle filter requests and property retrieval for the depots.
 */
@type("imagebuilder:Depot")
public class DepotDataProviderAdapter extends AdDataProviderAdapterBase {
   // The depot url
   public static final String DEPOT_URL_PROP = "url";

   // The depot type
   public static final String DEPOT_TYPE_PROP = "depotType";

   // The depot display name - set by the user
   public static final String DEPOT_NAME_PROP = "name";

   // The depot status
   public static final String DEPOT_STATUS_PROP = "status";

   // The date when the depot was last connected
   public static final String DEPOT_LAST_UPDATED_PROP = "lastUpdated";

   // References to the VIBs in the depot
   public static final String DEPOT_VIBS_PROP = "vibs";

   // Root folder of the VC on which the depot is connected.
   public static final String DEPOT_VC_REF_PROP = "vcRef";

   // Icon id of the depot
   public static final String DEPOT_ICON_ID_PROP = "iconId";


   /**
    * Shared zero-length result. It is also the typed argument to toArray, so filter results are
    * always DepotInfo[], which retrieveBaseProperties casts to.
    */
   private static final DepotInfo[] EMPTY_RESULT = new DepotInfo[0];

   private static final Log _logger = LogFactory.getLog(DepotDataProviderAdapter.class);

   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;

   private final ObjectReferenceService _objectReferenceService;

   public DepotDataProviderAdapter(QueryExecutor queryExecutor,
         ImageBuilderServiceFactory imageBuilderServiceFactory, ObjectReferenceService objectReferenceService) {
      super(queryExecutor);
      this._imageBuilderServiceFactory = imageBuilderServiceFactory;
      this._objectReferenceService = objectReferenceService;
   }

   @Override
   protected Set<String> initBaseProperties() {
      // Only properties read straight from DepotInfo belong here. iconId is left out because it is
      // computed from these in initDerivedProperties.
      return Sets.newHashSet(
            DEPOT_URL_PROP,
            DEPOT_TYPE_PROP,
            DEPOT_NAME_PROP,
            DEPOT_STATUS_PROP,
            DEPOT_LAST_UPDATED_PROP,
            DEPOT_VIBS_PROP,
            DEPOT_VC_REF_PROP);
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      final HashMap<String, DerivedProperty> result = new HashMap<String, DerivedProperty>();

      // The depot type might not be enough to decide what the icon id of the depot will be.
      result.put(DEPOT_ICON_ID_PROP, new DerivedProperty<DepotInfo>() {
         @Override
         protected Object getValue(DepotInfo depotInfo, BasePropertyHolder holder) {
            // Compared against the DepotType strings that retrieveBaseProperties produces. An
            // online depot in Error state gets the disconnected icon; any other status, including
            // null, gets the connected one.
            final String depotType = holder.getInput(DEPOT_TYPE_PROP);
            if (DepotType.ONLINE.toString().equals(depotType)) {
               final DepotSpec.State depotState = holder.getInput(DEPOT_STATUS_PROP);
               if (depotState == DepotSpec.State.Error) {
                  return "onlineDisconnected";
               }
               return "onlineConnected";
            } else if (DepotType.USER.toString().equals(depotType)) {
               return "user";
            } else if (DepotType.ZIP.toString().equals(depotType)) {
               return "offline";
            } else {
               // Unexpected depot type
               _logger.error("Unexpected depot type: " + depotType);
               // Returns no icon instead of failing the whole property query.
               return null;
            }
         }

         @Override
         public String[] getInputPropertyNames() {
            // Both inputs must be listed. DerivedProperty.getValues and getInput assert that each
            // one has been retrieved before getValue runs.
            return new String[] {DEPOT_STATUS_PROP,
               DEPOT_TYPE_PROP};
         }
      });

      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      final HashMap<String, RelatedProperty> result = new HashMap<String, RelatedProperty>();

      // In case we want to show the privileges of the depots we can use grantedPrivileges.
      result.put("grantedPrivileges", new RelatedProperty(
            "grantedPrivileges", DepotDataProviderAdapter.DEPOT_VC_REF_PROP));

      return result;
   }

   @Override
   protected DepotInfo[] getEmptyResult() {
      return EMPTY_RESULT;
   }

   /**
    * Filter objects by relational contraint. Can handle the following relations:
    * <ul>
    * <li>imageBuilderDepots - get all depots of the Auto Deploy on the server of the related object</li>
    * <li>userCreatedImageBuilderDepots - get all user created depots of the Auto Deploy on the server of the
    * related object</li>
    * </ul>
    */
   @Override
   protected Object[] filterObjects(RelationalConstraint c) {
      if ("imageBuilderDepots".equals(c.relation)) {
         if (c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {

            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
            // The related object's server guid selects the Auto Deploy instance to query.
            ManagedObjectReference target = (ManagedObjectReference) oic.target;
            DepotSpec[] depotSpecs = getDepots(target.getServerGuid());
            // A null depot list from the server becomes an empty result.
            int numberOfDepots = depotSpecs == null ? 0 : depotSpecs.length;
            DepotInfo[] result = new DepotInfo[numberOfDepots];
            for (int i = 0; i < result.length; i++) {
               result[i] = new DepotInfo(target.getServerGuid(), depotSpecs[i]);
            }
            return result;
         }
      } else if ("userCreatedImageBuilderDepots".equals(c.relation)) {
         if (c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
            ManagedObjectReference target = (ManagedObjectReference) oic.target;
            DepotSpec[] depotSpecs = getDepots(target.getServerGuid());

            // Filter the non-user created depots
            ArrayList<DepotInfo> result = new ArrayList<DepotInfo>();
            for (int i = 0; depotSpecs != null && i < depotSpecs.length; i++) {
               // Only User depots are kept. Online and Offline depots are dropped.
               if (depotSpecs[i].type == DepotSpec.Type.User) {
                  result.add(new DepotInfo(target.getServerGuid(), depotSpecs[i]));
               }
            }
            return result.toArray(EMPTY_RESULT);
         }
      }
      return EMPTY_RESULT;
   }

   /**
    * Find the depot for the input query constraint. The method parses the constrain target as URI and tries to get the
    * VC guid and the depot URL from the URI. Then it will fetch the depot from Auto Deploy and will translate it to a
    * data service object.
    */
   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c) {
      // Targets that are not depot references give an empty result before the URI cast is reached.
      if (!CommonReferenceUtil.isReferenceOfType(c.target, "imagebuilder:Depot",
            this._objectReferenceService)) {
         return EMPTY_RESULT;
      }
      URI targetUri = (URI) c.target;

      String vcGuid = DepotReferenceUtil.getVcGuid(targetUri);
      String depotUrl = DepotReferenceUtil.getDepotUrl(targetUri);

      ImageBuilderService ib = _imageBuilderServiceFactory.getService(vcGuid);
      DepotManager dm = ib.getDepotManager();

      DepotManager.DepotFilterSpec filter = new DepotManager.DepotFilterSpec(depotUrl);
      DepotSpec[] depotSpecs;
      try {
         // The lookup is filtered by index URL. Here a DatabaseError means "not found", while
         // getDepots turns the same fault into a RuntimeException.
         depotSpecs = dm.GetDepots(filter);
      } catch (DatabaseError e) {
         // A database error is treated as no matching depot
         depotSpecs = null;
      }

      // A URL is expected to match at most one depot. Only the first element is used.
      assert (depotSpecs == null || depotSpecs.length <= 1);

      if (depotSpecs == null || depotSpecs.length == 0) {
         return EMPTY_RESULT;
      }

      return new DepotInfo[] { new DepotInfo(vcGuid, depotSpecs[0]) };
   }

   /**
    * Retrieve base properties for an input array of depots.
    */
   @Override
   protected Map<String, Object[]> retrieveBaseProperties(Set<String> propertyNames, Object[] sourceObjectRefs) {
      // Callers must pass the DepotInfo[] produced by filterObjects. A plain Object[] fails the
      // cast.
      assert sourceObjectRefs instanceof DepotInfo[];
      DepotInfo[] depotInfos = (DepotInfo[]) sourceObjectRefs;

      Map<String, Object[]> result = new HashMap<String, Object[]>();
      for (String pn : propertyNames) {
         // Each property maps to one array aligned by index with sourceObjectRefs. An unrecognized
         // property name still gets an entry filled with nulls.
         Object[] valuesPerProperty = new Object[depotInfos.length];
         if (DEPOT_URL_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.depotIndexUrl;
            }
         } else if (DEPOT_TYPE_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               // translateDepotType throws for an unknown API type, which aborts retrieval for
               // every depot in the batch.
               valuesPerProperty[i] = translateDepotType(depotInfos[i].spec.type).toString();
            }
         } else if (DEPOT_NAME_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.name;
            }
         } else if (DEPOT_STATUS_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.status;
            }
         } else if (DEPOT_LAST_UPDATED_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = depotInfos[i].spec.lastConnected;
            }
         } else if (DEPOT_VIBS_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               // One package query per depot, so the cost grows with the number of depots
               // requested.
               valuesPerProperty[i] = getDepotVibs(depotInfos[i].vcGuid, depotInfos[i].spec);
            }

         } else if (DEPOT_VC_REF_PROP.equals(pn)) {
            for (int i = 0; i < depotInfos.length; i++) {
               valuesPerProperty[i] = ManagedObjectUtil.getRootFolder(depotInfos[i].vcGuid);
            }
         }

         result.put(pn, valuesPerProperty);
      }

      return result;
   }

   /**
    * Translates from DepotInfo, which wraps the depot data retrieved from Auto Deploy, to the identifier of the data
    * service entity for this depot. The ID is a URI that contains the VC guid and the depot URL.
    */
   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      assert sourceObject instanceof DepotInfo;

      DepotInfo di = (DepotInfo) sourceObject;
      // The reference encodes the vcGuid and index URL. filterObjects(ObjectIdentityConstraint)
      // parses the same pair back out, and equals and hashCode compare on it.
      return DepotReferenceUtil.createRef(di.vcGuid, di.spec.depotIndexUrl);
   }

   /**
    * Retrieve all Auto Deploy depots for the input vcGuid.
    */
   private DepotSpec[] getDepots(String vcGuid) {
      try {
         ImageBuilderService ib = _imageBuilderServiceFactory.getService(vcGuid);
         DepotManager dm = ib.getDepotManager();
         // Called with a null filter to list every depot of this instance.
         return dm.GetDepots(null);
      } catch (DatabaseError e) {
         // Unlike the identity lookup, a database fault fails the relation query instead of
         // yielding an empty list.
         throw new RuntimeException(e);
      }
   }

   /**
    * Get the array of VIBs in the specified depot. The array contains links to the VIBs.
    */
   private URI[] getDepotVibs(String vcGuid, DepotSpec depotSpec) {

      assert (depotSpec != null);

      _logger.debug("Retrieving VIB packages in depot: " + depotSpec.depotIndexUrl);
      long start = System.currentTimeMillis();

      DepotManager dm = _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();
      DepotManager.VibPackageFilterSpec filterSpec = VibPackageDataProviderAdapter.createEmptyVibPackageFilterSpec();
      // Limits the package query to this depot's index URL.
      filterSpec.matchDepotUrl = new String[] { depotSpec.depotIndexUrl };

      VibPackageSpec[] rawVibs;
      try {
         rawVibs = dm.queryPackages(filterSpec);
      } catch (NotFound e) {
         throw new RuntimeException("Error while querying packages", e);  // NOPMD
      }

      // A null package list gives an empty URI array.
      URI[] result = rawVibs == null ? new URI[0] : new URI[rawVibs.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = VibPackageReferenceUtil.createRef(vcGuid, rawVibs[i].Guid);
      }

      long time = System.currentTimeMillis() - start;
      _logger.debug("Retrieving VIB packages for depot: " + depotSpec.depotIndexUrl
               + " took " + time + "ms");

      return result;
   }

   /**
    * Translates the depot type enumerator of the ImageBuilder API to the client depot type.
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
    * Holder of all information about the depot.
    */
   private static class DepotInfo {

      /**
       * The vCenter guid on which the Auto Deploy instance is.
       */
      final String vcGuid;

      /**
       * The ImageBuilder internal data transfer object.
       */
      final DepotSpec spec;

      DepotInfo(String vg, DepotSpec s) {
         this.vcGuid = vg;
         this.spec = s;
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
         // Identity is the vcGuid plus index URL. Name, status and other spec fields are ignored,
         // so a re-fetched depot with a changed status is still equal. Both values must be
         // non-null.
         return this.vcGuid.equals(o.vcGuid) && this.spec.depotIndexUrl.equals(o.spec.depotIndexUrl);
      }

      @Override
      public int hashCode() {
         // Uses the same two fields as equals, which keeps the two consistent. For example, hashes
         // 2 and 3 give 17*2 + 31*3 = 127.
         return 17 * this.vcGuid.hashCode() + 31 * this.spec.depotIndexUrl.hashCode();
      }
   }
}
