/*
 * Runs one of three certificate operations on a set of hosts: refreshing certificates, refreshing
 * CA certificates and CRLs, or revoking. applyCertificateOp checks the input and dispatches on
 * spec.certOpType. Each operation groups the host references by server GUID, looks up that
 * server's CertificateManager through its VcService and ServiceInstance content, and starts one
 * call per server with that server's hosts. applyCertificateOp always returns a one-element array.
 */
package com.vmware.vsphere.client.host.certificates;

import com.vmware.vim.binding.vim.CertificateManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class encapsulating the logic for the CertificateManager's refresh, revoke and
 * refreshCACertificates functionality. It will organize the hosts per VC server
 * so that separate API calls are made for each VC.
 */
public class HostCertificateOpManager {

   private final static Log _logger = LogFactory.getLog(HostCertificateOpManager.class);

   /**
    * General function to apply certificate manager operation to the hosts. The
    * method will make a call to each different VC server, with the set of hosts
    * that belong to that server.
    *
    * @param hostRefs
    *           a collection of all the Host MoRefs
    * @param spec
    *           the operation which needs to be applied
    * @return an Operation results with the entity, task, and effect set. Returns
    *         an array of size one.
    */
   public static OperationResult[] applyCertificateOp(
                              ManagedObjectReference[] hostRefs,
                              HostCertificateOpSpec spec) {
      // Stays null when certOpType is null, so the returned array then holds one null element.
      OperationResult result = null;
      if (!ArrayUtil.isNullOrEmpty(hostRefs) && spec != null) {
         // The three checks are separate ifs, but at most one can match because certOpType has a
         // single value.
         if (spec.certOpType == HostCertificateOpSpec.CertificateOpType.refresh) {
            result = refresh(hostRefs);
         }

         if (spec.certOpType == HostCertificateOpSpec.CertificateOpType.refreshCACertificates) {
            result = refreshCACertificates(hostRefs);
         }

         if (spec.certOpType == HostCertificateOpSpec.CertificateOpType.revoke) {
            result = revoke(hostRefs);
         }
      } else {
         // Null or empty hostRefs, or a null spec, yields a result that carries only an
         // IllegalArgumentException with a localized message. No server is contacted.
         result = new OperationResult();
         String errorMsg = LocalizationUtil.getLocalizedMessage("error.hostCertificateInputError");
         result.error = new IllegalArgumentException(errorMsg);
      }
      OperationResult[] resultAsArray = { result };
      return resultAsArray;
   }

   /**
    * Starts refreshCertificates once per server. entity and task are reassigned on each pass, so
    * with hosts on servers A and B only the server visited last in HashMap order is reported.
    * Meanwhile effect still lists every host. A server with no manager is skipped. An exception
    * ends the loop and goes into error, and tasks already started keep running.
    */
   private static OperationResult refresh(ManagedObjectReference[] hostRefs) {
      OperationResult result = new OperationResult();
      result.effect = new OperationEffect();
      // Set before any call, so it lists all input hosts even when some are skipped or an
      // exception occurs.
      result.effect.affectedEntites = hostRefs;

      // Organize the set of hosts per VC server.
      Map<String, List<ManagedObjectReference>> serverGuidToMorMap = createServerGuidToMorMap(hostRefs);

      try {
         for (Map.Entry<String, List<ManagedObjectReference>> entry : serverGuidToMorMap.entrySet()) {
            String serverGuid = entry.getKey();
            List<ManagedObjectReference> hosts = entry.getValue();
            // Null when the server's VcService, ServiceInstance, content or certificateManager
            // reference is missing.
            CertificateManager cm = getCertificateManager(serverGuid);
            if (cm != null) {
               result.entity = cm._getRef();
               result.task = cm.refreshCertificates(hosts.toArray(new ManagedObjectReference[hosts.size()]));
            }
         }
      } catch (Exception ex) {
         _logger.error("Error occured while refreshing the host certificate. " + ex);
         result.error = ex;
      }
      return result;
   }

   /**
    * Same flow as refresh, but each server's call is refreshCACertificatesAndCRLs.
    */
   private static OperationResult refreshCACertificates(ManagedObjectReference[] hostRefs) {
      OperationResult result = new OperationResult();
      result.effect = new OperationEffect();
      result.effect.affectedEntites = hostRefs;

      // Organize the set of hosts per VC server.
      Map<String, List<ManagedObjectReference>> serverGuidToMorMap = createServerGuidToMorMap(hostRefs);

      try {
         for (Map.Entry<String, List<ManagedObjectReference>> entry : serverGuidToMorMap.entrySet()) {
            String serverGuid = entry.getKey();
            List<ManagedObjectReference> hosts = entry.getValue();
            CertificateManager cm = getCertificateManager(serverGuid);
            if (cm != null) {
               result.entity = cm._getRef();
               result.task = cm.refreshCACertificatesAndCRLs(hosts.toArray(new ManagedObjectReference[hosts.size()]));
            }
         }
      } catch (Exception ex) {
         _logger.error("Error occured while refreshing the host CA certificates. " + ex);
         result.error = ex;
      }
      return result;
   }

   /**
    * Same flow as refresh, but calls revokeCertificates and logs an error for each server whose
    * CertificateManager cannot be found.
    */
   private static OperationResult revoke(ManagedObjectReference[] hostRefs) {
      OperationResult result = new OperationResult();
      result.effect = new OperationEffect();
      result.effect.affectedEntites = hostRefs;

      // Organize the set of hosts per VC server.
      Map<String, List<ManagedObjectReference>> serverGuidToMorMap = createServerGuidToMorMap(hostRefs);

      try {
         for (Map.Entry<String, List<ManagedObjectReference>> entry : serverGuidToMorMap.entrySet()) {
            String serverGuid = entry.getKey();
            List<ManagedObjectReference> hosts = entry.getValue();
            CertificateManager cm = getCertificateManager(serverGuid);
            if (cm != null) {
               result.entity = cm._getRef();
               result.task = cm.revokeCertificates(hosts.toArray(new ManagedObjectReference[hosts.size()]));
            } else {
               _logger.error("Certificate Manager was null.");
            }
         }
      } catch (Exception ex) {
         _logger.error("Error occured while revoking the host certificate. " + ex);
         result.error = ex;
      }
      return result;
   }

   /**
    * Resolves a server GUID to a CertificateManager through the session's VcService, its
    * ServiceInstance, and the certificateManager reference from retrieveContent. Returns null at
    * the first missing link. Exceptions propagate into the caller's catch block.
    */
   private static CertificateManager getCertificateManager(String serverGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      if (vcService == null) {
         return null;
      }

      ServiceInstance serviceInstance = vcService.getServiceInstance();
      if (serviceInstance == null) {
         return null;
      }
      ServiceInstanceContent serviceContent = serviceInstance.retrieveContent();
      if (serviceContent != null && serviceContent.certificateManager != null) {
         return (CertificateManager) ManagedObjectUtil.getManagedObject(serviceContent.certificateManager);
      }
      return null;
   }

   /**
    * Groups the references by getServerGuid, keeping input order within each list. For example, h1
    * and h3 on server A with h2 on server B give {A: [h1, h3], B: [h2]}. This runs before the
    * callers' try, so a null element throws straight out of applyCertificateOp.
    */
   private static Map<String, List<ManagedObjectReference>> createServerGuidToMorMap(ManagedObjectReference[] mors) {
      Map<String, List<ManagedObjectReference>> serverGuidToMorMap = new HashMap<String, List<ManagedObjectReference>>();
      for (ManagedObjectReference mor : mors) {
         String serverGuid = mor.getServerGuid();
         List<ManagedObjectReference> morObjsForGuid = null;
         if (serverGuidToMorMap.containsKey(serverGuid)) {
            morObjsForGuid = serverGuidToMorMap.get(serverGuid);
         } else {
            morObjsForGuid = new ArrayList<ManagedObjectReference>();
         }
         morObjsForGuid.add(mor);
         // Rebinds the same list for a GUID that is already present. A duplicate reference is
         // added twice and reaches the server twice.
         serverGuidToMorMap.put(serverGuid, morObjsForGuid);
      }

      return serverGuidToMorMap;
   }
}
