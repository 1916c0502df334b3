/*
 * Builds the certificateConfig value for a HostSystem as a DynamicObject of name-value pairs, and
 * decides whether that value is immutable. getCertificateConfig first checks whether the host's
 * config manager exposes a certificate manager. Only if it does, it reads the certificate
 * properties through the DataService. The immutability getter combines the host's connection state
 * with a privilege check on the vCenter service instance, using the LegacyAuthorizationService
 * injected by setAuthorizationService. Both checks turn any exception into false, which leaves the
 * value immutable.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateConfigProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(CertificateConfigProvider.class);
   private final DataService _dataService;
   /**
    * Set only through setAuthorizationService, not the constructor, so it must be injected before
    * the immutability getter is called.
    */
   private LegacyAuthorizationService _authService;

   private static final String CERTIFICATE_STATUS = "certificateStatus";
   private static final String CERTIFICATE_SUBJECT = "certificateSubject";
   private static final String CERTIFICATE_ISSUER = "certificateIssuer";
   private static final String CERTIFICATE_START = "certificateValidFrom";
   private static final String CERTIFICATE_EXPIRY = "certificateValidTo";
   private static final String CERTIFICATE_MANAGER_SUPPORTED = "isCertificateManagerSupported";

   /**
    * Property names passed in one QueryUtil.getProperties call, so all five certificate fields
    * come back in a single query.
    */
   private final String[] CERT_PROPS = { CERTIFICATE_SUBJECT,
         CERTIFICATE_ISSUER, CERTIFICATE_START, CERTIFICATE_EXPIRY,
         CERTIFICATE_STATUS };

   public CertificateConfigProvider(DataService dataService) {
      _dataService = dataService;
   }

   public void setAuthorizationService(LegacyAuthorizationService authService) {
      _authService = authService;
   }

   @type("HostSystem")
   public DynamicObject getCertificateConfig(ManagedObjectReference hostRef)
         throws Exception {

      // A null host yields a null object rather than an empty DynamicObject.
      if (hostRef == null) {
         _logger.error("Hostref cannot be null.");
         return null;
      }

      boolean isCertManagerSupported = true;
      ArrayList<NameValuePair> list = new ArrayList<>();

      HostSystem hs = (HostSystem) ManagedObjectUtil
            .getManagedObject(hostRef);
      ManagedObjectReference certRef = hs.getConfigManager()
            .getCertificateManager();

      if (certRef == null) {
         isCertManagerSupported = false;
      }

      // This pair is always added first, so the result holds at least one property; with no
      // certificate manager it is the only pair, set to false.
      list.add(new NameValuePair(CERTIFICATE_MANAGER_SUPPORTED,
            isCertManagerSupported));

      if (isCertManagerSupported) {
         PropertyValue[] propValues = QueryUtil.getProperties(_dataService,
               hostRef, CERT_PROPS);
         if (propValues != null && propValues.length > 0) {
            for (PropertyValue pv : propValues) {
               // Only non-empty strings are kept, so a subject of "" is left out rather than sent
               // as blank; null values and types other than String, Date or Calendar are dropped
               // too.
               if (pv.value instanceof String) {
                  String sp = (String) pv.value;
                  if (!StringUtil.isNullOrEmpty(sp)) {
                     list.add(new NameValuePair(pv.propertyName, pv.value));
                  }
               }
               // Dates and Calendars are turned into formatted date-time strings, so the validity
               // fields reach the client as text rather than raw date objects.
               if (pv.value instanceof Date || pv.value instanceof Calendar) {
                  list.add(new NameValuePair(pv.propertyName, FormatUtil
                        .getDateTimeFormatted(pv.value)));
               }
            }
         }
      }

      DynamicObject result = new DynamicObject();
      // The array is sized to the list so toArray fills it in place; the second assignment keeps
      // whichever array toArray returns.
      result.properties = new NameValuePair[list.size()];
      result.properties = list.toArray(result.properties);
      return result;
   }

   @ModelMetadata(type = "HostSystem", property = "certificateConfig.@info.immutable")
   public boolean getPowerConfigHardwareImmutable(ManagedObjectReference hostRef) {
      // The value is immutable unless both checks pass, so a connected host without
      // Certificate.Manage is still read-only.
      return !isHostConnected(hostRef) || !hasCertificateMgmtPermission(hostRef);
   }

   private boolean isHostConnected(ManagedObjectReference hostRef) {
      boolean connected = false;
      try {
         HostSystem.ConnectionState connectionState = Util.getConnectionStateForHost(
               hostRef, _dataService);
         // Any state other than connected, such as disconnected or notResponding, counts as not
         // connected.
         connected = connectionState == HostSystem.ConnectionState.connected;
      } catch (Exception ex) {
         _logger.error("Exception caught when getting host connection state of "
               + hostRef.getValue(), ex);
      }
      return connected;
   }

   private boolean hasCertificateMgmtPermission(ManagedObjectReference hostRef) {
      boolean permitted = false;

      VcService vcService = VimSessionUtil.getService(hostRef.getServerGuid());
      // The privilege is checked on the root service instance of the host's vCenter, not on the
      // host itself.
      ManagedObjectReference siRef = vcService.getServiceInstance()
            ._getRef();

      try {
         permitted = _authService.checkPrivileges(
               new ManagedObjectReference[] { siRef },
               new String[] { "Certificate.Manage" });
      } catch (Exception ex) {
         _logger.error("Exception caught when checking certificate permissions for "
               + hostRef.getValue(), ex);
      }

      // Stays false if the check throws, which makes the certificate config immutable.
      return permitted;
   }
}
