/*
 * Serves a per-host property that reports each host's membership status on a distributed switch.
 * The constructor registers the adapter for the HostSystem type with that single property.
 * getProperties then resolves the switch from the query's context object, fetches the switch's
 * host member list once, and matches each requested host against it. Each match becomes a result
 * item whose value is a DistributedVirtualSwitchHostMemberSpec carrying the member's status and
 * detail. Failures are not thrown to the caller but returned in the result set's error field.
 */
package com.vmware.vsphere.client.dvs.hostmembers;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The distributed virtual switch host members type provider.
 */
public class DistributedVirtualSwitchHostMemberProviderAdapter implements
      PropertyProviderAdapter {

   private DataService _dataService;

   /**
    * Property name both advertised in the type info and set on every returned property value.
    */
   private static final String DVS_HOST_MEMBER =
         "distributedVirtualSwitchHostMember";

   /**
    * Constructor for the provider adapter.
    * @param dataAdapterRegistry the data provider registry.
    */
   public DistributedVirtualSwitchHostMemberProviderAdapter(
         DataServiceExtensionRegistry dataAdapterRegistry,
         DataService dataService) {
      dataAdapterRegistry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo supported =
            new TypeInfo();
      supported.type = HostSystem.class.getSimpleName();
      supported.properties = new String[] { DVS_HOST_MEMBER };

      return new TypeInfo[] { supported };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull((Object) propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      ResultSet rs = new ResultSet();
      try {
         // Get contextObject
         // If propertyQuery is not performed on a single object existence of
         // contextObject is not ensured
         ManagedObjectReference context =
               (ManagedObjectReference) properties[0].parameters[0].parameter;
         // A switch context selects that switch directly, and a portgroup context selects its
         // switch through the dvs relation. Any other type is rejected.
         Constraint constraint = null;
         if (context == null || StringUtil.isNullOrEmpty(context.getType())) {
            throw new IllegalArgumentException("Empty context provided.");
         } else if (DistributedVirtualSwitch.class.getSimpleName().equals(context.getType())
               || VmwareDistributedVirtualSwitch.class.getSimpleName().equals(context.getType())) {
            constraint = QueryUtil.createObjectIdentityConstraint(context);
         } else if (DistributedVirtualPortgroup.class.getSimpleName().equals(context.getType())) {
            constraint = QueryUtil.createRelationalConstraint(
                  "dvs",
                  QueryUtil.createObjectIdentityConstraint(context),
                  true,
                  DistributedVirtualSwitch.class.getSimpleName());
         } else {
            throw new IllegalArgumentException("Unsupported context provided.");
         }

         // Only config.host is requested, and the first item's first property is taken as the
         // whole member array. If no switch matches, reading items[0] throws, and the failure
         // comes back in the result set's error field.
         ResultSet dvsData = QueryUtil.getData(_dataService,
               QueryUtil.buildQuerySpec(constraint,
                     new String[] { "config.host" }));

         // The list is a modifiable copy because matched members are removed from it below.
         Collection<HostMember> members = new ArrayList<HostMember>(
               Arrays.asList((HostMember[]) dvsData.items[0].properties[0]
                     .value));
         Collection<ResultItem> results = new ArrayList<ResultItem>(
               objects.length);
         // Requested hosts without a member entry get no result item, so the result can hold fewer
         // items than objects.
         for (Object obj : objects) {
            ManagedObjectReference hostMor = (ManagedObjectReference) obj;
            for (Iterator<HostMember> it = members.iterator();
                  it.hasNext();) {
               HostMember hostMember = it.next();
               if (hostMember.config.host.equals(hostMor)) {
                  // Removing the match keeps a member from being reported twice. A host listed
                  // twice in objects yields one item, because the second pass finds nothing left
                  // to match.
                  it.remove();
                  DistributedVirtualSwitchHostMemberSpec dvshmSpec =
                        new DistributedVirtualSwitchHostMemberSpec();
                  dvshmSpec.status = hostMember.status;
                  dvshmSpec.statusDetail = hostMember.statusDetail;
                  results.add(getResultItem(hostMor, dvshmSpec));
               }
            }
         }
         rs.items = results.toArray(new ResultItem[results.size()]);
      } catch (Exception e) {
         rs.error = e;
      }
      return rs;
   }

   private static ResultItem getResultItem(Object obj, Object value) {
      ResultItem ri = new ResultItem();
      ri.resourceObject = obj;
      ri.properties = getValue(value);
      return ri;
   }

   private static PropertyValue[] getValue(Object value) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = DVS_HOST_MEMBER;
      pv.value = value;
      return new PropertyValue[] { pv } ;
   }
}
