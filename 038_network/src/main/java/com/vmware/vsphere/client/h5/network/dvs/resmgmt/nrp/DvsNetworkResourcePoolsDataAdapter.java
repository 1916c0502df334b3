/*
 * Serves NetworkResourcePool objects to the data framework, exposing each VM vNIC network resource
 * pool of a distributed switch as a URN-identified item with name and icon properties. getData
 * handles each query spec separately. A spec asking for the pools related to a switch through the
 * nrp relation lists all of that switch's pools, while a spec naming one pool URN resolves that
 * single pool. Both paths fetch the switch's pool configuration array through the query service.
 * URNs written by createResultItem are parsed back by the identity path, so the two formats must
 * stay in step.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import static com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator.EQUAL;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@type(value = "NetworkResourcePool,VmwareDistributedVirtualSwitch")
public class DvsNetworkResourcePoolsDataAdapter
      implements DataProviderAdapter {

   private static final String DVS_TYPE = "VmwareDistributedVirtualSwitch";

   private static final String NRP_TYPE = "NetworkResourcePool";

   private static final String RELATION = "nrp";

   private static final String NETWORK_RESOURCE_POOLS_PROPERTY = "config.vmVnicNetworkResourcePool";

   private static final String NAME_PROPERTY = "name";

   private static final String PRIMARY_ICON_ID_PROPERTY = "primaryIconId";

   private static final String RESOURCE_POOL_ICON = "vsphere-icon-resource-pool";

   private static final String UNDERSCORE_DELIMITER = "_";

   private static final String COLON_DELIMITER = ":";

   private static final String NRP_URN_FORMAT = "urn:nrp:NetworkResourcePool:%s:%s";

   private static final String SWITCH_IDENTIFIER_FORMAT = "%s_%s";

   private final QueryService _queryService;

   private final VimObjectReferenceService _objRefService;

   public DvsNetworkResourcePoolsDataAdapter(QueryService queryService, VimObjectReferenceService objRefService) {
      this._queryService = queryService;
      this._objRefService = objRefService;
   }

   @Override
   public Response getData(RequestSpec request) {
      // A null querySpec array is rejected, while an empty one yields a response with no result
      // sets.
      if (request.querySpec == null) {
         throw new IllegalArgumentException("Query spec cannot be null");
      }

      // Results keep the order of querySpec, one ResultSet per spec, so callers can match them by
      // index.
      List<ResultSet> results = new ArrayList<>(request.querySpec.length);

      for (QuerySpec qs : request.querySpec) {
         results.add(processQuery(qs));
      }

      Response response = new Response();
      response.resultSet = results.toArray(new ResultSet[results.size()]);
      return response;
   }

   private ResultSet processQuery(QuerySpec qs) {
      List<ResultItem> resultItems = new ArrayList<>();
      // A spec that fails validation still contributes an empty ResultSet, which keeps the index
      // alignment instead of raising an error.
      if (validateQuerySpec(qs)) {
         if (qs.resourceSpec.constraint instanceof ObjectIdentityConstraint) {
            resultItems.addAll(Arrays.asList(
                  createResultForIdentityConstraint(
                        (ObjectIdentityConstraint) qs.resourceSpec.constraint)));
         } else if (qs.resourceSpec.constraint instanceof RelationalConstraint) {
            resultItems.addAll(Arrays.asList(
                  createResultForRelationalConstraint(
                        (RelationalConstraint) qs.resourceSpec.constraint)));
         }
      }

      ResultSet rs = new ResultSet();
      rs.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return rs;
   }

   //Validates the given querySpec
   private boolean validateQuerySpec(QuerySpec qs) {
      return qs != null &&
            qs.resourceSpec != null &&
            validateConstraint(qs.resourceSpec.constraint);
   }

   private boolean validateConstraint(Constraint c) {
      // && binds tighter than ||, so this accepts a relational constraint only when it is a
      // supported relation, and accepts any object identity constraint; identity targets are
      // checked later by validateUri.
      return c != null && (c instanceof RelationalConstraint &&
            isSupportedRelation((RelationalConstraint) c)
            || c instanceof ObjectIdentityConstraint);
   }

   private boolean isSupportedRelation(RelationalConstraint rc) {
      // Only a relation whose related side is a single identified object can be resolved; anything
      // else is rejected.
      if (rc.targetType != null &&
            rc.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {

         Object sourceDvs = ((ObjectIdentityConstraint)rc.constraintOnRelatedObject).target;
         // The source object's type is looked up through the reference service, so the relation is
         // accepted only when it starts from a distributed switch, targets NetworkResourcePool and
         // is named nrp.
         String sourceType = _objRefService.getResourceObjectType(sourceDvs);

         return DVS_TYPE.equals(sourceType) &&
               NRP_TYPE.equals(rc.targetType) &&
               RELATION.equals(rc.relation);
      }
      return false;
   }

   //The network resource key is an urn in the format urn:nrp:NetworkResourcePool:{switchId}:{resourcePoolKey}
   //where switch identifier is a combination of the switch's serverGuid and moRef value
   //with the following format {serverGuid}_{moRef value}
   private boolean validateUri(String urn) {
      // For urn:nrp:NetworkResourcePool:S_M:K the split gives five parts, with S_M at index 3
      // holding the underscore; a key containing a colon would add parts and fail the length
      // check.
      String[] parts = urn.split(COLON_DELIMITER);
      return parts.length == 5 &&
            parts[3].contains(UNDERSCORE_DELIMITER);
   }

   private ResultItem[] createResultForRelationalConstraint(RelationalConstraint constraint) {

      ObjectIdentityConstraint identityConstraint =
            (ObjectIdentityConstraint) constraint.constraintOnRelatedObject;

      // The target was resolved as a distributed switch during validation, and it serves as the
      // switch reference for both the query and the URNs of the results.
      ManagedObjectReference dvsMor = (ManagedObjectReference) identityConstraint.target;

      com.vmware.cis.data.api.ResultSet queryServiceResult =
            _queryService.
                  select(NETWORK_RESOURCE_POOLS_PROPERTY).
                  from(dvsMor.getType()).
                  where(new PropertyPredicate("@modelKey", EQUAL, dvsMor)).fetch();

      List<ResultItem> resultItems = new ArrayList<>();

      List<ResourceItem> resourceItems = queryServiceResult.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         // Every pool in the switch config becomes one item, in array order; a missing switch item
         // or a null array gives no items.
         VmVnicNetworkResourcePool[] resourcePools = (VmVnicNetworkResourcePool[])
                  resourceItems.get(0).get(NETWORK_RESOURCE_POOLS_PROPERTY);
         if (resourcePools != null) {
            for (VmVnicNetworkResourcePool resourcePool : resourcePools) {
               resultItems.add(createResultItem(resourcePool, dvsMor));
            }
         }
      }

      return resultItems.toArray(new ResultItem[resultItems.size()]);
   }

   private ResultItem[] createResultForIdentityConstraint(ObjectIdentityConstraint constraint) {

      Object resourceObject = constraint.target;
      // Anything other than a URI in the expected five-part shape yields no item.
      if (!(resourceObject instanceof URI) || !validateUri(resourceObject.toString())) {
         return new ResultItem[0];
      }

      String[] urnParts = resourceObject.toString().split(COLON_DELIMITER);
      // Index 3 holds {serverGuid}_{moRef value} and index 4 holds the pool key.
      String switchIdentifier = urnParts[3];

      String key = null;
      String serverUid = null;
      if (switchIdentifier.contains(UNDERSCORE_DELIMITER)) {
         String[] identifierParts = switchIdentifier.split(UNDERSCORE_DELIMITER);
         serverUid = identifierParts[0];
         key = identifierParts[1];
      }

      // The switch reference is rebuilt from the URN pieces: the type is fixed to the distributed
      // switch, the value comes from after the underscore and the server GUID from before it,
      // mirroring the identifier createResultItem writes.
      ManagedObjectReference dvsMor = new ManagedObjectReference(DVS_TYPE,
            key, serverUid);

      //The network resource pool key is passed in the uri so the resource pools are fetched
      //from the vc and iterated to find if there is a resource pool with the given key.
      com.vmware.cis.data.api.ResultSet queryServiceResult =
            _queryService.
                  select(NETWORK_RESOURCE_POOLS_PROPERTY).
                  from(dvsMor.getType()).
                  where(new PropertyPredicate("@modelKey", EQUAL, dvsMor)).fetch();

      List<ResourceItem> resourceItems = queryServiceResult.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         VmVnicNetworkResourcePool[] resourcePools = (VmVnicNetworkResourcePool[])
                  resourceItems.get(0).get(NETWORK_RESOURCE_POOLS_PROPERTY);
         if (resourcePools != null) {
            for (VmVnicNetworkResourcePool resourcePool : resourcePools) {
               // Keys are compared exactly and the first matching pool is returned; with no match
               // the empty array below is returned.
               if (resourcePool.key.equals(urnParts[4])) {
                  return new ResultItem[] {createResultItem(resourcePool, dvsMor)};
               }
            }
         }
      }
      return new ResultItem[0];
   }

   private ResultItem createResultItem(VmVnicNetworkResourcePool resourcePool, ManagedObjectReference switchMor) {
      // For pool key K on switch value M of server S, this yields identifier S_M and the URN
      // urn:nrp:NetworkResourcePool:S_M:K, which createResultForIdentityConstraint parses back.
      String switchIdentifier = String.format(SWITCH_IDENTIFIER_FORMAT,
            switchMor.getServerGuid(), switchMor.getValue());

      ResultItem ri = new ResultItem();
      ri.resourceObject = URI.create(String.format(NRP_URN_FORMAT, switchIdentifier, resourcePool.key));

      // Both properties point at the item's own URN, and the icon is the same constant for every
      // pool.
      PropertyValue name = new PropertyValue();
      name.resourceObject = ri.resourceObject;
      name.propertyName = NAME_PROPERTY;
      name.value = resourcePool.name;

      PropertyValue icon = new PropertyValue();
      icon.resourceObject = ri.resourceObject;
      icon.propertyName = PRIMARY_ICON_ID_PROPERTY;
      icon.value = RESOURCE_POOL_ICON;

      ri.properties = new PropertyValue[]{name, icon};

      return ri;
   }
}
