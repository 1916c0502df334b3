/*
 * Serves the hostVnicData property of a distributed switch. It fetches the vnic models of the
 * hosts in the spec, reads the switch uuid, and hands both to the parser. The parser returns host
 * items plus a map from "portgroupKey:switchUuid" to the vnic items on that distributed portgroup.
 * If any portgroup keys were gathered, one query reads the name, key and dvsUuid of those
 * portgroups, and each row writes its name and reference into the matching vnic items in place.
 * Those items are the same objects held in the host items' vnic arrays, so returning the host
 * items carries the resolved names.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicHostData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostVnicModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostsSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the dvsAddHost/hostVnicData property.
 * 
 * The vnic models of the given hosts are fetched and parsed into host items,
 * then the names and references of the distributed portgroups the vnics are
 * connected to are resolved for the given DVS.
 */
public class DvsAddHostVnicPropertyProvider implements PropertyProviderBean {

   /**
    * Creates a new instance of DvsAddHostVnicPropertyProvider
    * 
    * @param queryBindingService
    *           - the query service to use.
    */
   public DvsAddHostVnicPropertyProvider(
         QueryBindingService queryBindingService, QueryService queryService,
         QueryExecutor queryExecutor) {
      _queryBindingService = queryBindingService;
      _queryService = queryService;
      _queryExecutor = queryExecutor;
   }

   /**
    * Returns the DvsAddManageHostVnicHostData[] into which wizard related vnic properties are
    * stored.
    * 
    * @param dvsRef
    *           MoRef of the DVS
    * @param dvsHostsSpec
    *           the hosts to fetch the vnic data for
    */
   @ModelMetadata(type = {
      "DistributedVirtualSwitch",
      "VmwareDistributedVirtualSwitch"
   }, propertyNamespace = "dvsAddHost", property = "hostVnicData")
   public DvsAddManageHostVnicHostData[] getHostVnicData(
         ManagedObjectReference dvsRef, DvsHostsSpec dvsHostsSpec)
      throws Exception {

      // Get the DvsHostVnicModel collection from the server.
      Collection<DvsHostVnicModel> result = _queryBindingService
            .prepare(DvsHostVnicModel.class).fetch(
                  Arrays.asList(dvsHostsSpec.hosts));

      // The uuid is cast to String and not checked here; the parser returns null when it is null
      // or empty, or when the fetched collection is null.
      String dvsUuid = (String) _queryExecutor.getProperty(dvsRef, "uuid");
      DvsAddHostVnicParser.Result parserResult = DvsAddHostVnicParser.parseHostVnics(result,
            dvsHostsSpec.areMemberHosts, dvsUuid);
      // Invalid input gives an empty array instead of null.
      if (parserResult == null) {
         return new DvsAddManageHostVnicHostData[0];
      }

      // The parser leaves this list empty when no vnic is on a distributed portgroup, so the query
      // is skipped.
      if (!parserResult.distributedPortgroupKeys.isEmpty()) {
         // Filter on keys
         List<PropertyPredicate> predicateList = new ArrayList<PropertyPredicate>();
         // Selects portgroups whose key is in the gathered list and whose instance uuid equals the
         // server guid of dvsRef.
         predicateList.add(new PropertyPredicate(DV_PORTGROUP_KEY_PROPERTY,
               PropertyPredicate.ComparisonOperator.IN, parserResult.distributedPortgroupKeys));
         // Filter on server guid
         predicateList.add(new PropertyPredicate(
               "@instanceUuid", PropertyPredicate.ComparisonOperator.EQUAL,
               dvsRef.getServerGuid()));
         Filter filter = new Filter(predicateList);

         try {
            ResultSet dvPortgroupProperties = _queryService.select(
                  DV_PORTGROUP_NAME_PROPERTY, DV_PORTGROUP_KEY_PROPERTY,
                  DVS_UUID_PROPERTY).from(
                  DistributedVirtualPortgroup.class.getSimpleName()).where(
                  filter).fetch();

            if (dvPortgroupProperties != null) {
               for (ResourceItem ri : dvPortgroupProperties.getItems()) {
                  String name = (String) ri.get(DV_PORTGROUP_NAME_PROPERTY);
                  String uuid = (String) ri.get(DVS_UUID_PROPERTY);
                  String key = (String) ri.get(DV_PORTGROUP_KEY_PROPERTY);
                  // This uses the same "key:uuid" form as the parser, so a key like dvportgroup-10
                  // on switch U only matches vnics recorded with "dvportgroup-10:U". A null key or
                  // uuid throws IllegalArgumentException, which the catch below handles.
                  String uniquePortgroupIdentifier = DvsAddHostVnicParser
                        .getUniqueDvPortgroupIdentifier(key, uuid);

                  List<DvsAddManageHostVnicData> itemsToUpdate = parserResult.vnicsConnectedToDvPortgroups
                        .get(uniquePortgroupIdentifier);
                  if (itemsToUpdate != null) {
                     for (DvsAddManageHostVnicData item : itemsToUpdate) {
                        // This writes into the shared vnic item objects, so the host items see the
                        // change without being rebuilt.
                        item.sourcePortgroup = name;
                        item.portgroupRef = (ManagedObjectReference) ri.getKey();
                     }
                  }
               }
            }
         } catch (Exception e) {
            // Don't fail if portgroup names are not retrieved
            _logger.debug("Retrieval of distributed port group names failed: "
                  + e.getLocalizedMessage());
            // Items updated before the failure keep their names; the rest keep the values set by
            // the parser.
            return parserResult.hostsItems;
         }
      }
      // An empty, non-null host collection yields a parser Result whose hostsItems was never set,
      // so this returns null in that case.
      return parserResult.hostsItems;
   }

   /**
    * These three names are used both to select the columns and to read each returned row, so they
    * must match.
    */
   private static final String DV_PORTGROUP_NAME_PROPERTY = "config.name";
   private static final String DV_PORTGROUP_KEY_PROPERTY = "key";
   private static final String DVS_UUID_PROPERTY = "dvsUuid";

   private static final Log _logger = LogFactory
         .getLog(DvsAddHostVnicPropertyProvider.class);

   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;
   private QueryExecutor _queryExecutor;
}
