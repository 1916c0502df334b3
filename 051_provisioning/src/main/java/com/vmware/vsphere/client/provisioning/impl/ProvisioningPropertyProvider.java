/*
 * Supplies views of the same shared OVF parameter list to the data service: each getter picks
 * parameter objects out of commonContext by type and either returns them directly or packs them
 * into a client data object. getEulaInfo adds an MD5 checksum of the license texts, and
 * getNetworkMappings resolves each source network's target id into a managed object reference
 * through the inventory Network service. getVServiceInfo hands the VServiceParams to a
 * VServiceInfoFactory. None of the getters shown writes to the context list.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vcenter.inventory.Network;
import com.vmware.vcenter.inventory.NetworkTypes;
import com.vmware.vcenter.ovf.CertificateParams;
import com.vmware.vcenter.ovf.DeploymentOptionParams;
import com.vmware.vcenter.ovf.EulaParams;
import com.vmware.vcenter.ovf.ExtraConfigParams;
import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.NameAndProductParams;
import com.vmware.vcenter.ovf.NetworkMappingParams;
import com.vmware.vcenter.ovf.PropertyParams;
import com.vmware.vcenter.ovf.SizeParams;
import com.vmware.vcenter.ovf.SourceNetwork;
import com.vmware.vcenter.ovf.TargetNetwork;
import com.vmware.vcenter.ovf.VServiceParams;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.provisioning.VServiceInfoFactory;
import com.vmware.vsphere.client.provisioning.spec.EulaInfo;
import com.vmware.vsphere.client.provisioning.spec.NetworkMapping;
import com.vmware.vsphere.client.provisioning.spec.NetworkMappingsSpec;
import com.vmware.vsphere.client.provisioning.spec.ProductDetailsData;
import com.vmware.vsphere.client.provisioning.spec.UserDefinedPropertiesData;
import com.vmware.vsphere.client.provisioning.spec.VServiceInfo;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provisioning Property provider that provides
 * OVF related property data
 */
public class ProvisioningPropertyProvider implements PropertyProviderBean {

   /**
    * Inventory service used to look up the type of each target network id, which the reference
    * conversion needs.
    */
   private final Network _network;

   public ProvisioningPropertyProvider(Network network) {
      _network = network;
   }

   /**
    * Leaves eula and checkSum unset when the context has no EulaParams or no license list.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public EulaInfo getEulaInfo(URI objRef, List<Object> commonContext) {
      EulaParams eulaParams = (EulaParams) CollectionUtil.getObjectByType(
            commonContext, EulaParams.class);
      List<String> eulas = eulaParams != null ? eulaParams.getEulas() : null;
      EulaInfo nfo = new EulaInfo();

      if (eulas != null) {
         nfo.eula = eulas.toArray(new String[eulas.size()]);
         // The texts are joined with no separator and then hashed, so ["a","b"] and ["ab"] give
         // the same checksum; getBytes uses the platform default charset.
         nfo.checkSum = DigestUtils.md5Hex(StringUtils.join(eulas, "").getBytes());
      }
      return nfo;
   }

   /**
    * Returns the context's own instance, or null when it is absent.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public DeploymentOptionParams getDeploymentOption(URI objRef, List<Object> commonContext) {
      DeploymentOptionParams deploymentOptionParams = (DeploymentOptionParams) CollectionUtil
            .getObjectByType(commonContext, DeploymentOptionParams.class);
      return deploymentOptionParams;
   }

   /**
    * Returns null when the context has no NetworkMappingParams or no source list; otherwise one
    * inventory lookup covers all distinct target ids.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public NetworkMappingsSpec getNetworkMappings(URI objRef, List<Object> commonContext) {
      NetworkMappingsSpec result = null;

      NetworkMappingParams networkParams = (NetworkMappingParams) CollectionUtil
            .getObjectByType(commonContext, NetworkMappingParams.class);

      List<SourceNetwork> sourceNetworks = networkParams != null ? networkParams.getSourceNetworks() : null;

      if (sourceNetworks != null) {
         Map<String, NetworkTypes.Info> idToNetInfo = _network.find(getUniqueNetworkIds(sourceNetworks));

         result = new NetworkMappingsSpec();
         // The array is sized to the source count, so the toArray call below fills it in place
         // because the list has the same length.
         result.networkMappings = new NetworkMapping[sourceNetworks.size()];
         List<NetworkMapping> mappings = new ArrayList<>();

         for (SourceNetwork source : networkParams.getSourceNetworks()) {
            NetworkMapping mapping = new NetworkMapping();
            mapping.sourceNetworkName = source.getName();
            mapping.sourceNetworkDescription = source.getDescription();

            String target = source.getTarget();
            // targetNetworkRef stays null when the source has no target, the lookup has no entry
            // for it, or the entry has no type.
            if (target != null && idToNetInfo != null) {
               NetworkTypes.Info networkInfo = idToNetInfo.get(target);
               if (networkInfo != null) {
                  String networkType = networkInfo.getType();
                  if (networkType != null) {
                     // Builds the reference from the global id together with the type reported by
                     // the inventory.
                     mapping.targetNetworkRef =
                           CisIdConverter.fromGlobalCisId(target, networkType);
                  }
               }
            }

            mappings.add(mapping);
         }

         mappings.toArray(result.networkMappings);

      }

      return result;
   }

   /**
    * Collects the distinct non-null target ids of the source networks; the order of the returned
    * list follows the HashSet, not the input.
    */
   private List<String> getUniqueNetworkIds(List<SourceNetwork> sourceNetworks) {
      Set<String> networkIds =  new HashSet<String>();
      if (sourceNetworks != null) {
         for (SourceNetwork source : sourceNetworks) {
            if (source != null && source.getTarget() != null) {
               networkIds.add(source.getTarget());
            }
         }
      }
      List<String> result = new ArrayList<String>();
      result.addAll(networkIds);
      return result;
   }

   /**
    * Same collection as above, but over the ids of TargetNetwork entries.
    */
   private List<String> getUniqueTargetNetworkIds(List<TargetNetwork> targetNetworks) {
      Set<String> networkIds =  new HashSet<String>();
      if (targetNetworks != null) {
         for (TargetNetwork target : targetNetworks) {
            if (target != null && target.getId() != null) {
               networkIds.add(target.getId());
            }
         }
      }
      List<String> result = new ArrayList<String>();
      result.addAll(networkIds);
      return result;
   }

   /**
    * Returns the context's IpAllocationParams instance as is, or null.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public IpAllocationParams getOvfIpAllocationData(Object target, List<Object> commonContext) {
      IpAllocationParams ipAllocationParams = (IpAllocationParams) CollectionUtil
            .getObjectByType(commonContext, IpAllocationParams.class);
      return ipAllocationParams;
   }

   /**
    * Each field is null when the context holds no object of that type.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public ProductDetailsData getProductDetails(URI objRef, List<Object> commonContext) {

      ProductDetailsData result = new ProductDetailsData();

      result.certificateParam = (CertificateParams) CollectionUtil
            .getObjectByType(commonContext, CertificateParams.class);
      result.nameAndProductParams = (NameAndProductParams) CollectionUtil
            .getObjectByType(commonContext, NameAndProductParams.class);
      result.sizeParams = (SizeParams) CollectionUtil
            .getObjectByType(commonContext, SizeParams.class);
      result.extraConfigParams = (ExtraConfigParams) CollectionUtil
            .getObjectByType(commonContext, ExtraConfigParams.class);

      return result;
   }

   /**
    * Bundles the properties and the IP allocation settings from the context; either field may be
    * null.
    */
   @type("com.vmware.vsphere.client.provisioning.Context")
   public UserDefinedPropertiesData getUserDefinedProperties(
         URI objRef, List<Object> commonContext) {

      UserDefinedPropertiesData result = new UserDefinedPropertiesData();
      result.propertyParams = (PropertyParams) CollectionUtil.getObjectByType(
            commonContext, PropertyParams.class);
      result.ipAllocationParams = (IpAllocationParams) CollectionUtil.getObjectByType(
            commonContext, IpAllocationParams.class);

      return result;
   }

   /**
    * Takes the context as an array rather than a list; the VServiceParams passed to the factory is
    * null when the context holds none.
    */
   @type("com.vmware.vcenter.VirtualDatacenter,ResourcePool")
   public VServiceInfo getVServiceInfo(Object objRef, Object[] commonContext) {

      VServiceParams params = (VServiceParams) CollectionUtil
            .getObjectByType(commonContext, VServiceParams.class);

      VServiceInfoFactory factory = new VServiceInfoFactory();
      VServiceInfo vserviceInfo = factory.createVServiceInfo(params);

      return vserviceInfo;
   }
}
