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
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * It populates {@link DistributedVirtualSwitchHostMemberSpec} data for the hosts that are
 * members of the DVS given as context (directly or through a DVPG).
 */
public class DistributedVirtualSwitchHostMemberProviderAdapter implements PropertyProviderAdapter {
   private DataService _dataService;
   private static final String DVS_HOST_MEMBER = "distributedVirtualSwitchHostMember";

   public DistributedVirtualSwitchHostMemberProviderAdapter(DataServiceExtensionRegistry registry,
      DataService dataService) {
      // Registers this adapter for the host member property on HostSystem objects, as described by
      // getProvidedTypeInfos.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);
      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      ResultSet rs = new ResultSet();
      // Any failure, including a missing context parameter or an empty query result, is returned
      // in rs.error with rs.items left null.
      try {
         // Only the first parameter of the first requested property is read as the context. Any
         // other parameters are ignored.
         ManagedObjectReference context =
            (ManagedObjectReference) properties[0].parameters[0].parameter;
         Constraint constraint = null;
         if (context == null || StringUtils.isEmpty(context.getType())) {
            throw new IllegalArgumentException("Empty context provided.");
         }

         // If the context is DVS then fetch the HostMember property.
         if (DistributedVirtualSwitch.class.getSimpleName().equals(context.getType())
            || VmwareDistributedVirtualSwitch.class.getSimpleName().equals(context.getType())) {
            // For a switch context, config.host is read from the switch itself. For a portgroup
            // context, it is read from the switch the portgroup's dvs property points to.
            constraint = QueryUtil.createObjectIdentityConstraint(context);
         } else if (DistributedVirtualPortgroup.class.getSimpleName().equals(context.getType())) {
            // If the context is DVPG then fetch the HostMember from the dvs property of the DVPG.
            constraint = QueryUtil.createRelationalConstraint("dvs",
               QueryUtil.createObjectIdentityConstraint(context), true,
               DistributedVirtualSwitch.class.getSimpleName());
         } else {
            throw new IllegalArgumentException("Unsupported context provided.");
         }
         ResultSet dvsData =
            QueryUtil.getData(_dataService, QueryUtil.buildQuerySpec(constraint,
               new String[] { "config.host" }));

         // Only the first returned switch is used. The array is copied into an ArrayList so
         // matched members can be removed.
         Collection<HostMember> members =
            new ArrayList<HostMember>(
               Arrays.asList((HostMember[]) dvsData.items[0].properties[0].value));

         // Now that we have all the hostMembers and the hostRefs, we have to find out which
         // requested hosts are present in the hostMembers.

         Collection<ResultItem> results = new ArrayList<ResultItem>(objects.length);
         // Hosts that are not members of the switch get no result item. Result items follow the
         // order of the requested objects.
         for (Object obj : objects) {

            // loop through the host members and match against the hostReferences
            ManagedObjectReference hostMor = (ManagedObjectReference) obj;
            Iterator<HostMember> it = members.iterator();
            while (it.hasNext()) {
               HostMember hostMember = it.next();
               if (hostMember.config.host.equals(hostMor)) {
                  // A matched member is removed, so it is reported at most once. A host requested
                  // twice yields only one result item.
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

   /**
    * Creates and populates the ResultItem for the given data object and value
    * @param obj
    * @param value
    */
   private static ResultItem getResultItem(Object obj, Object value) {
      ResultItem ri = new ResultItem();
      ri.resourceObject = obj;
      ri.properties = getValue(value);
      return ri;
   }

   /**
    * Creates and populates the PropertyValues for the given value.
    * @param value
    */
   private static PropertyValue[] getValue(Object value) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = DVS_HOST_MEMBER;
      pv.value = value;
      return new PropertyValue[] { pv };
   }

   /*
    * This method is responsible for specifying the provided types and properties.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      // The adapter provides only the distributedVirtualSwitchHostMember property, and only on
      // HostSystem.
      TypeInfo supported = new TypeInfo();
      supported.type = HostSystem.class.getSimpleName();
      supported.properties = new String[] { DVS_HOST_MEMBER };
      return new TypeInfo[] { supported };
   }
}
