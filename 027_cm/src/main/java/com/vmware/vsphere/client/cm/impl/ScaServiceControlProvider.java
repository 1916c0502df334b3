/*
 * Starts, stops or restarts a service, or changes its startup type, on a server through the SCA
 * ServiceControlManager. Both apply methods split the target URI into a server id and a service
 * id, and look up the ScaService for that server. They then resolve the control manager from its
 * service content and report the outcome in an OperationResult whose entity is the target.
 */
package com.vmware.vsphere.client.cm.impl;

import com.vmware.vim.binding.sca.control.ServiceControlManager;
import com.vmware.vim.binding.sca.control.StartupType;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceManager;
import com.vmware.vsphere.client.cm.ServiceOperationSpec;
import com.vmware.vsphere.client.cm.ServiceStartupTypeSpec;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;

import java.net.URI;
import java.util.Locale;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SCA based service control manager
 */
public class ScaServiceControlProvider {
   private static final Log _logger = LogFactory.getLog(ScaServiceControlProvider.class);

   private final ScaServiceManager _scaServiceManager;

   public ScaServiceControlProvider(ScaServiceManager scaServiceManager) {
      _scaServiceManager = scaServiceManager;
   }

   public OperationResult apply(URI target, ServiceOperationSpec spec) {
      final OperationResult result = new OperationResult();
      try {
         // A null spec fails here, before entity is assigned, so that result carries only the
         // error.
         Validate.notNull(spec, "The spec must not be null");
         result.entity = target;

         final String serverName = CmReferenceUtil.getServerId(target);
         final String serviceId = CmReferenceUtil.getId(target);

         final ScaService sca = _scaServiceManager.getService(serverName);
         final ServiceControlManager scm = (ServiceControlManager) sca.getManagedObject(sca.getServiceContent().controlManager);
         switch (spec.operation) {
         case START:
            scm.startService(serviceId, 10);
            break;
         case STOP:
            scm.stopService(serviceId, 10);
            break;
         case RESTART:
            scm.restartService(serviceId, 10);
            break;
         default:
            // Thrown inside the try, so it is caught below and reported through result.error
            // instead of reaching the caller.
            throw new UnsupportedOperationException("Unknown runtime state: " + spec.operation);
         }
      } catch (Exception e) {
         _logger.error(e.getMessage());
         // Every exception, including validation and lookup failures, is converted to a fault on
         // the result, so callers check error rather than catch.
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   public OperationResult apply(URI target, ServiceStartupTypeSpec spec) {
      final OperationResult result = new OperationResult();
      result.entity = target;
      try {
         Validate.notNull(spec, "The spec must not be null");

         final String serverName = CmReferenceUtil.getServerId(target);
         final String serviceId = CmReferenceUtil.getId(target);

         final ScaService sca = _scaServiceManager.getService(serverName);
         final ServiceControlManager scm = (ServiceControlManager) sca.getManagedObject(sca.getServiceContent().controlManager);

         // The startup type name is upper-cased with a fixed English locale so the conversion does
         // not depend on the server's default locale.
         final StartupType startupType = new StartupType(spec.type.toString().toUpperCase(Locale.ENGLISH));
         scm.setStartupType(serviceId, startupType);
      } catch (ServiceManagerFault e) {
         _logger.error("Error while trying to chage service startup type", e);
         result.error = e;
      }
      return result;
   }

}
