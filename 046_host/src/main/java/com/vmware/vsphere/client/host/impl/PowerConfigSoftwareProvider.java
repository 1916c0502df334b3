package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.IpmiInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.PropertyValidationNode;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.util.Util;

/**
 * <p>Provides the properties which controls the remote ESX/ESXi access for out of band management<br>
 * Supported properties are:<br>
 *   <ul>
 *     <li>HostSystem.powerConfigSoftware</li>
 *     <li>HostSystem.powerConfigSoftware.login</li>
 *     <li>HostSystem.powerConfigSoftware.bmcIpAddress</li>
 *     <li>HostSystem.powerConfigSoftware.bmcMacAddress</li>
 *   </ul>
 * 
 * </p>
 * 
 */
public class PowerConfigSoftwareProvider implements PropertyProviderBean,
      MutationProvider {

   private DataService _dataService;

   private LegacyAuthorizationService _authService;
   
   /**
    * Ctor.
    * @param dataService The data service which should be used.
    */
   public PowerConfigSoftwareProvider(DataService dataService,
         LegacyAuthorizationService authService) {
      _dataService = dataService;
      _authService = authService;
   }

   /**
    * The main property of the host which discriminates for the remote management property values.
    * @param hostRef The host which properties are requested.
    * @return The dynamic object with all the required properties.
    */
   @type("HostSystem")
   public DynamicObject getPowerConfigSoftware(ManagedObjectReference hostRef)
         throws Exception {
      // Null fields are replaced with empty strings so all four pairs are always present.
      IpmiInfo impiInfo = (IpmiInfo) QueryUtil.getProperty(_dataService,
            hostRef, "config.ipmi");
      String login = "";
      String bmcIpAddress = "";
      String bmcMacAddress = "";
      
      if(impiInfo != null) {
         if(null != impiInfo.login) {
            login = impiInfo.login;
         }
         if(null != impiInfo.bmcIpAddress) {
            bmcIpAddress = impiInfo.bmcIpAddress;
         }
         if(null != impiInfo.bmcMacAddress) {
            bmcMacAddress = impiInfo.bmcMacAddress;
         }
      }

      DynamicObject result = new DynamicObject();
      // The password is always sent back empty. The password field of the stored IpmiInfo isn't
      // read here.
      result.properties = new NameValuePair[] {
            new NameValuePair("login", login),
            new NameValuePair("password", ""),
            new NameValuePair("bmcIpAddress", bmcIpAddress),
            new NameValuePair("bmcMacAddress", bmcMacAddress) };
      return result;
   }
   
   /**
    * Read-only unless the user holds Host.Config.Settings on an available host.
    */
   @ModelMetadata(type = "HostSystem", property = "powerConfigSoftware.@info.immutable")
   public boolean getPowerConfigSoftwareImmutable(ManagedObjectReference hostRef) {
      return !Util.checkHostAvailability(hostRef,
                                        new String[] { "Host.Config.Settings" },
                                        _dataService,
                                        _authService);
   }

   /**
    * Apply the new remote host access configuration.
    * @param hostRef A reference to the host instance.
    * @param args Dynamic object which keeps the properties to mutate.  
    * @return The operation result.
    */
   @MutationMapping(type = "HostSystem", property = "powerConfigSoftware")
   public OperationResult applyPowerConfigSoftware(
         ManagedObjectReference hostRef, DynamicObject args) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;

      try {
         // A property missing from args becomes a null field. All four fields are sent together in
         // a single updateIpmi call.
         IpmiInfo info = new IpmiInfo();

         // Retrieve the properties from the dynamic objects and sets them to
         // the IpmiInfo object
         info.login = getValueAsString(args, "login");
         info.password = getValueAsString(args, "password");
         info.bmcIpAddress = getValueAsString(args, "bmcIpAddress");
         info.bmcMacAddress = getValueAsString(args, "bmcMacAddress");

         HostSystem host = (HostSystem) ManagedObjectUtil
               .getManagedObject(hostRef);
         host.updateIpmi(info);
      } catch (Exception ex) {
         // Exceptions are returned as a method fault on the result instead of propagating to the
         // caller.
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }
   
   /** 
    * Validated if all parameters are set.
    * @param hostRef The host for which the remote host configuration change validation should be done.
    * @param newVal The changes parameters
    * @return The result object with list of validation messages if and only if one or more of the parameters are not specified/.
    */
   @MutationMapping(type = "HostSystem", property = "powerConfigSoftware")
   public ValidationResult validatePowerConfigSoftware(ManagedObjectReference hostRef, DynamicObject newVal) {
      ValidationResult validationResult = new ValidationResult();
      
      // A missing property and an empty string both count as unset.
      Boolean loginSet = !StringUtil.isNullOrEmpty(getValueAsString(newVal, "login"));
      Boolean passwordSet = !StringUtil.isNullOrEmpty(getValueAsString(newVal, "password"));
      Boolean bmcIpAddressSet = !StringUtil.isNullOrEmpty(getValueAsString(newVal, "bmcIpAddress"));
      Boolean bmcMacAddressSet = !StringUtil.isNullOrEmpty(getValueAsString(newVal, "bmcMacAddress"));
     
      // All four empty passes validation. Only a partial set is rejected, e.g. login and password
      // given without the BMC addresses.
      if(loginSet || passwordSet || bmcIpAddressSet ||  bmcMacAddressSet) {
         // if not all parameters are present add notification to the provided notification array 
         if(!(loginSet && passwordSet && bmcIpAddressSet && bmcMacAddressSet)) {
            PropertyValidationNode propertyValidation = new PropertyValidationNode();
            propertyValidation.validationMessages = new String[] { Util.getLocalizedString("error.allParametersRequired") };
            // When validation passes, result is left unset, so the caller receives a
            // ValidationResult with no messages.
            validationResult.result = propertyValidation;
         }
      }
      
      
      return validationResult; 
   }

   /**
    * Retrieve the property value as string from the provided dynamic object.
    * @param dynObj The dynamic object from which should retrieve the value.
    * @param name The name of the property.
    * @return The value of the requested property as string if present in the provided dynamic object.
    */
   private static String getValueAsString(DynamicObject dynObj, String name) {
      // The first pair whose name matches case-insensitively wins. Returns null when the object,
      // its properties or the name are absent. A matching pair must hold a non-null value, since
      // toString is called on it.
      if (dynObj != null && dynObj.properties != null) {
         for (NameValuePair nvp : dynObj.properties) {
            if (nvp.name.equalsIgnoreCase(name)) {
               return nvp.value.toString();
            }
         }
      }
      return null;
   }
}
