/*
 * Computes a derived "vmIpAddressList" property for virtual machines from each VM's guest NIC list
 * ("guest.net") and its primary guest address ("guest.ipAddress"). The constructor registers the
 * adapter together with the type description built by getProvidedTypeInfos. getProperties then
 * reads the source values the request carries for each object and turns them into one array of
 * address strings per VM. When the NIC list is present, addresses from connected NICs are ordered
 * IPv4 first, then global or unique-local IPv6, then link-local IPv6. Otherwise the primary
 * address alone is used.
 */
package com.vmware.vsphere.client.vm.ipaddress;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides the derived VM property 'vmIpAddressList'
 */
public class VmIpAddressPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   private static final String VM_IP_ADDRESSES = "vmIpAddressList";
   private static final String VM_GUEST_NIC_INFO = "guest.net";
   private static final String VM_GUEST_IP_ADDRESS = "guest.ipAddress";

   public VmIpAddressPropertyProviderAdapter(DataServiceExtensionRegistry dataServiceExtensionRegistry, DataService dataService) {
      // Registration happens in the constructor, so the adapter is announced for the declared
      // VirtualMachine property as soon as it is built.
      dataServiceExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo ti = new TypeInfo();
      ti.type = VirtualMachine.class.getSimpleName();
      ti.properties = new String[] { VM_IP_ADDRESSES };

      // The computed property is declared as depending only on guest.ipAddress.
      ComputedPropertyInfo qpi = new ComputedPropertyInfo();
      qpi.propertyName = VM_IP_ADDRESSES;
      qpi.componentProperties = new String[] {VM_GUEST_IP_ADDRESS};

      ti.computedProperties = new ComputedPropertyInfo[] { qpi };

      DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();
      derivedInfo.propertyName = VM_IP_ADDRESSES;
      // These source names must match the keys getVmIpAddresses looks up in the per-object map, or
      // the lookups come back null.
      derivedInfo.sourcePropertyNames = new String[] { VM_GUEST_NIC_INFO, VM_GUEST_IP_ADDRESS };

      ti.derivedProperties = new DerivedPropertyInfo[] { derivedInfo };
      return new TypeInfo[] { ti };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ValidationUtil.paramsNotNull(new Object[] { propertyRequest });

      Object[] objects = propertyRequest.objects;
      ResultSet resultSet = new ResultSet();
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      // The outer map is keyed by the requested object and the inner map by source property name.
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData
            .getSourcePropertyValuesByObject();
      for (Object obj : objects) {
         // Compute property value
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);
         // An object with no source entry gets no result item, so the result set can hold fewer
         // items than were requested.
         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = obj;
            String[] ipAddresses = getVmIpAddresses(sourcePropertyValuesMap);
            PropertyValue pv = new PropertyValue();
            pv.propertyName = VM_IP_ADDRESSES;
            pv.resourceObject = resItem.resourceObject;
            // This value is null when neither the NIC list nor the primary address yields an
            // address.
            pv.value = ipAddresses;
            resItem.properties = new PropertyValue[] { pv };

            resultItems.add(resItem);
         }
      }
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {
      return (T) propertyValuesMap.get(propName);
   }

   /**
    * Extracts the IP Addresses from the source property values for the specific VM
    */
   private String[] getVmIpAddresses(Map<String, Object> sourcePropertyValuesMap) {
      GuestInfo.NicInfo[] nicInfos = getPropertyValue(sourcePropertyValuesMap, VM_GUEST_NIC_INFO);
      String ipAddress = getPropertyValue(sourcePropertyValuesMap, VM_GUEST_IP_ADDRESS);
      // This fallback applies only when the NIC list is null or empty. A null or empty primary
      // address then gives null, not an empty array.
      if (ArrayUtil.isNullOrEmpty(nicInfos)) {
         return StringUtil.isNullOrEmpty(ipAddress) ? null
               : new String[] { ipAddress };
      }

      // Once the NIC list has entries, the primary address is ignored. The result can be an empty
      // array, for example when every NIC is disconnected.
      List<String> vmIpAddresses = getVmIpAddresses(nicInfos);
      return vmIpAddresses.toArray(new String[0]);
   }

   /**
    * Keeps the IPv4 addresses in the order the NICs list them, then appends the IPv6 addresses
    * reordered by getReorderedIPv6Addresses.
    */
   private static List<String> getVmIpAddresses(GuestInfo.NicInfo[] nicInfos) {
      ArrayList<String> ipAddresses = new ArrayList<String>();
      ArrayList<String> ipv6Addresses = new ArrayList<String>(); // IPv6 addresses are collected separately so they
                                                       // end up after the IPv4 addresses
      for (GuestInfo.NicInfo nicInfo : nicInfos) {
         // Disconnected NICs and NICs without IP configuration contribute nothing.
         if (nicInfo.connected && nicInfo.ipConfig != null && nicInfo.ipConfig.ipAddress != null) {
            for (IpConfigInfo.IpAddress ip : nicInfo.ipConfig.ipAddress) {
               String ipAddress = ip.ipAddress;
               addIpAddress(ipAddress, ipAddresses, ipv6Addresses);
            }

         }
      }

      ipAddresses.addAll(getReorderedIPv6Addresses(ipv6Addresses));
      return ipAddresses;
   }

   private static void addIpAddress(String ipAddress, List<String> ipAddresses, List<String> ipv6Addresses) {
      if (!StringUtil.isNullOrEmpty(ipAddress)) {
         if (ipAddress.contains(".")) {
            ipAddresses.add(ipAddress);
         } else {
            ipv6Addresses.add(ipAddress);
         }
      }
   }

   /**
    * This is a stable partition. For ["fe80::1", "2001:db8::5", "fe80::2"] the method returns
    * ["2001:db8::5", "fe80::1", "fe80::2"].
    */
   private static List<String> getReorderedIPv6Addresses(List<String> ipv6Addresses) {
      if (ipv6Addresses == null) {
         return null; // TODO: should it be null or a empty collection?
      }

      ArrayList<String> reorderedAddresses = new ArrayList<String>();
      ArrayList<String> linkLocalAddresses = new ArrayList<String>();

      // link local addresses are kept after the global/unique local addresses
      for (String ipv6Address : ipv6Addresses) {
         if (!isLinkLocalAddress(ipv6Address)) {
            reorderedAddresses.add(ipv6Address);
         } else {
            linkLocalAddresses.add(ipv6Address);
         }
      }

      reorderedAddresses.addAll(linkLocalAddresses);

      return reorderedAddresses;
   }

   private static boolean isLinkLocalAddress(String ipv6Address) {
      // Upper-casing with a fixed locale makes "fe80" and "FE80" both match on any default locale.
      // Only a leading "fe80" prefix is recognised.
      return ipv6Address != null &&
            ipv6Address.toUpperCase(Locale.ENGLISH).startsWith("FE80");
   }
}
