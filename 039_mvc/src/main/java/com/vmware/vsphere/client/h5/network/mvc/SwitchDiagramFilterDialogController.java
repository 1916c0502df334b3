/*
 * Serves the switch diagram filter dialog over HTTP, answering under /switchDiagramFilterDialog to
 * GET or POST. One endpoint reads the hosts data that a distributed switch holds as a property.
 * Three endpoints turn a request body of plain id strings into host, port group or virtual machine
 * references, then fetch each item's display data through query bindings. Every endpoint first
 * resolves targetDvsId to the switch's reference with the object reference service. The filtered
 * endpoints use that reference only for its server GUID, so every reference they build points at
 * the switch's server.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.dvs.api.host.DvsHostsData;
import com.vmware.vsphere.client.h5.network.mvc.model.DvsDiagramFilterDialogDvpgDataQueryBinding;
import com.vmware.vsphere.client.h5.network.mvc.model.DvsDiagramFilterDialogHostsDataQueryBinding;
import com.vmware.vsphere.client.h5.network.mvc.model.DvsDiagramFilterDialogVmDataQueryBinding;
import com.vmware.vsphere.client.h5.network.mvc.model.FilteredItemDataModel;
import com.vmware.vsphere.client.h5.network.mvc.model.FilteredItemsDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/switchDiagramFilterDialog")
public class SwitchDiagramFilterDialogController {

   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   /**
    * Resolves to "dvs:dvsHostsData", the single property selected by getDvsHostMembers; that
    * property's value is cast to DvsHostsData, so the two must stay in step.
    */
   private static final String FILTER_SELECT_HOSTS_PROPERTY = "dvs" + ":" + "dvsHostsData";

   public SwitchDiagramFilterDialogController(ObjectReferenceService objectReferenceService,
                                              QueryService queryService,
                                              QueryBindingService queryBindingService) {
      _objectReferenceService = objectReferenceService;
      _queryService = queryService;
      _queryBindingService = queryBindingService;
   }

   /**
    * Returns the switch's hosts data. When the query finds no row, or the first row has no
    * property values, it returns a freshly built empty DvsHostsData, so this path never answers
    * with null.
    */
   @RequestMapping(value = "/hosts", method = { RequestMethod.GET, RequestMethod.POST })
   @ResponseBody
   public DvsHostsData getDvsHostMembers(@RequestParam(value = "targetDvsId", required = true)
                                            String targetDvsId) {
      DvsHostsData data = new DvsHostsData();
      ManagedObjectReference targetDvsRef = (ManagedObjectReference) _objectReferenceService.getReference(
            targetDvsId);
      // Selects one property from objects of the switch's own type, narrowed by the @modelKey
      // predicate to the row whose key equals the switch reference; only the first returned row is
      // read.
      ResultSet resultSet = _queryService.select(FILTER_SELECT_HOSTS_PROPERTY).
            from(targetDvsRef.getType()).
            where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, targetDvsRef)).fetch();
      if (!resultSet.getItems().isEmpty()) {
         ResourceItem resultItem = (ResourceItem)(resultSet.getItems().get(0));
         if (resultItem != null &&
               resultItem.getPropertyValues() != null &&
               !resultItem.getPropertyValues().isEmpty()) {
            // Only the first property value is taken, which lines up with the one property named
            // in the select.
            data = (DvsHostsData) resultItem.getPropertyValues().get(0);
         }
      }
      return data;
   }

   /**
    * Expects a request body holding an array of host id strings, for example ["host-1","host-2"],
    * and answers one entry per host the binding returns, each carrying reference, name and
    * connection state.
    */
   @RequestMapping(value = "/filteredHostsData", method = { RequestMethod.GET, RequestMethod.POST })
   @ResponseBody
   public FilteredItemsDataModel getFilteredHostsData(@RequestParam(value = "targetDvsId", required = true)
                                                         String targetDvsId,
                                                      @RequestBody
                                                      String[] values) {
      FilteredItemsDataModel filteredItemsData = new FilteredItemsDataModel();
      // The list is created before the fetch, so an empty or all-blank id array still yields an
      // empty list rather than a null field.
      filteredItemsData.filteredItemDataModels = new ArrayList<FilteredItemDataModel>();

      List<ManagedObjectReference> hostMorsList =
            getMorsList(values, HostSystem.class.getSimpleName(), targetDvsId);

      Collection<DvsDiagramFilterDialogHostsDataQueryBinding> hostDataCollection =
            _queryBindingService.prepare(DvsDiagramFilterDialogHostsDataQueryBinding.class).fetch(hostMorsList);

      for (DvsDiagramFilterDialogHostsDataQueryBinding hostData : hostDataCollection) {
         FilteredItemDataModel itemDataModel = new FilteredItemDataModel();
         itemDataModel.moRef = (ManagedObjectReference) hostData.provider;
         itemDataModel.name = hostData.name;
         // The connection state is sent as its enum constant name, a plain string the client can
         // compare.
         itemDataModel.hostConnectionState = hostData.hostConnectionState.name();
         filteredItemsData.filteredItemDataModels.add(itemDataModel);
      }

      return filteredItemsData;
   }

   /**
    * Follows the same flow as getFilteredHostsData but for port group ids; each entry carries only
    * reference and name.
    */
   @RequestMapping(value = "/filteredPortGroupsData", method = { RequestMethod.GET, RequestMethod.POST })
   @ResponseBody
   public FilteredItemsDataModel getFilteredPortGroupsData(@RequestParam(value = "targetDvsId", required = true)
                                                              String targetDvsId,
                                                           @RequestBody
                                                           String[] values) {
      FilteredItemsDataModel filteredItemsData = new FilteredItemsDataModel();
      filteredItemsData.filteredItemDataModels = new ArrayList<FilteredItemDataModel>();

      List<ManagedObjectReference> dvpgMorsList =
            getMorsList(values, DistributedVirtualPortgroup.class.getSimpleName(), targetDvsId);

      Collection<DvsDiagramFilterDialogDvpgDataQueryBinding> dvpgDataCollection =
            _queryBindingService.prepare(DvsDiagramFilterDialogDvpgDataQueryBinding.class).fetch(dvpgMorsList);

      for (DvsDiagramFilterDialogDvpgDataQueryBinding dvpgData : dvpgDataCollection) {
         FilteredItemDataModel itemDataModel = new FilteredItemDataModel();
         itemDataModel.moRef = (ManagedObjectReference) dvpgData.provider;
         itemDataModel.name = dvpgData.name;
         filteredItemsData.filteredItemDataModels.add(itemDataModel);
      }

      return filteredItemsData;
   }

   /**
    * Follows the same flow for virtual machine ids; entries carry reference and name only.
    */
   @RequestMapping(value = "/filteredVmsData", method = { RequestMethod.GET, RequestMethod.POST })
   @ResponseBody
   public FilteredItemsDataModel getFilteredVmsData(@RequestParam(value = "targetDvsId", required = true)
                                                       String targetDvsId,
                                                    @RequestBody
                                                    String[] values) {
      FilteredItemsDataModel filteredItemsData = new FilteredItemsDataModel();
      filteredItemsData.filteredItemDataModels = new ArrayList<FilteredItemDataModel>();

      List<ManagedObjectReference> vmsMorsList = getMorsList(values, VirtualMachine.class.getSimpleName(), targetDvsId);

      Collection<DvsDiagramFilterDialogVmDataQueryBinding> vmDataCollection =
            _queryBindingService.prepare(DvsDiagramFilterDialogVmDataQueryBinding.class).fetch(vmsMorsList);

      for (DvsDiagramFilterDialogVmDataQueryBinding vmData : vmDataCollection) {
         FilteredItemDataModel itemDataModel = new FilteredItemDataModel();
         itemDataModel.moRef = (ManagedObjectReference) vmData.provider;
         itemDataModel.name = vmData.name;
         filteredItemsData.filteredItemDataModels.add(itemDataModel);
      }

      return filteredItemsData;
   }

   /**
    * Builds one reference per non-empty id, typed with the given simple class name such as
    * "HostSystem" and stamped with the switch's server GUID. For values {"vm-1", "", null, "vm-7"}
    * and type "VirtualMachine" it returns two references, for vm-1 and vm-7, in input order.
    */
   private List<ManagedObjectReference> getMorsList(String[] values, String morTypeClassName, String targetDvsId) {
      ArrayList<ManagedObjectReference> morsList = new ArrayList<ManagedObjectReference>();
      ManagedObjectReference targetDvsRef = (ManagedObjectReference) _objectReferenceService.getReference(
            targetDvsId);

      for (String value : values) {
         // isNotEmpty rejects both null and empty strings, so blank entries from the client are
         // dropped instead of becoming references with no id.
         if (StringUtils.isNotEmpty(value)) {
            ManagedObjectReference hostMor = new ManagedObjectReference(morTypeClassName, value,
                  targetDvsRef.getServerGuid());
            morsList.add(hostMor);
         }
      }

      return morsList;
   }
}
