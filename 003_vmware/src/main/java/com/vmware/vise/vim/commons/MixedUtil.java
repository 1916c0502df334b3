package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the providers: faults in the form the clients get them,
 * entity names as the manager server keeps them, the local machine's addresses.
 */
public final class MixedUtil {
   /** The name of the client in messages. */
   public static final String CLIENT_NAME = "Web Client";
   /** The folder in which the client keeps its files. */
   public static final String CLIENT_APP_DATA_FOLDER =
         System.getProperty("user.home") + File.separator + ".webclient";
   public static final String FILE_SEPARATOR = File.separator;
   /** What separates an IPv6 address from its scope id ("fe80::1%eth0"). */
   public static final String IPV6_SCOPE_ID_SEPARATOR = "%";

   private MixedUtil() {
   }

   /**
    * @return the fault itself when it is a {@link MethodFault}, else a fault with
    *       its message and the exception as its cause; null for no exception
    */
   public static MethodFault getMethodFault(Throwable e) {
      if (e == null) {
         return null;
      }
      if (e instanceof MethodFault) {
         return (MethodFault) e;
      }
      MethodFault fault = new MethodFault(e.getLocalizedMessage() != null
            ? e.getLocalizedMessage() : e.toString());
      fault.setFaultCause(e);
      fault.initCause(e);
      return fault;
   }

   /**
    * @return the fault for an operation on an entity that is not valid
    */
   public static InvalidArgument getInvalidEntityFault() {
      InvalidArgument fault = new InvalidArgument();
      fault.setMessage("The entity is not valid");
      return fault;
   }

   public static RuntimeFault getRuntimeFault(String message) {
      return new RuntimeFault(message);
   }

   /**
    * @return one exception that carries all the exceptions
    */
   public static CompositeException constructCompositeException(List<Exception> exceptions) {
      return new CompositeException(exceptions);
   }

   /**
    * @throws NotAuthenticatedError always
    */
   public static void throwNotAuthenticatedError(String message) {
      throw new NotAuthenticatedError(message);
   }

   /**
    * @return the name as the manager server keeps it: '%', '/' and '\' written
    *       as %25, %2f and %5c
    */
   public static String escapeVimEntityNameSpecialChars(String name) {
      if (name == null) {
         return null;
      }
      return name.replace("%", "%25").replace("/", "%2f").replace("\\", "%5c");
   }

   /**
    * @return the name with the escapes of
    *       {@link #escapeVimEntityNameSpecialChars(String)} undone
    */
   public static String unescapeVimEntityNameSpecialChars(String name) {
      if (name == null) {
         return null;
      }
      return name.replaceAll("(?i)%2f", "/").replaceAll("(?i)%5c", "\\\\").replace("%25", "%");
   }

   /**
    * @return the custom fields manager of the server of the object
    */
   public static CustomFieldsManager getCustomFieldManager(ManagedObjectReference objectRef) {
      VcService service = VimSessionUtil.getService(objectRef.getServerGuid());
      if (service == null) {
         throw new NotAuthenticatedError("The session has no connection to the server "
               + objectRef.getServerGuid());
      }
      return service.getManagedObject(service.getServiceInstanceContent().customFieldsManager);
   }

   /**
    * @param withoutScopeId whether the scope id of IPv6 addresses is left out
    * @return the addresses of the machine's network interfaces
    */
   public static List<String> getAllLocalIPAddresses(boolean withoutScopeId)
         throws SocketException {
      List<String> addresses = new ArrayList<String>();
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
         for (InetAddress address : Collections.list(nic.getInetAddresses())) {
            String text = address.getHostAddress();
            int scope = text.indexOf(IPV6_SCOPE_ID_SEPARATOR);
            addresses.add(withoutScopeId && scope != -1 ? text.substring(0, scope) : text);
         }
      }
      return addresses;
   }

   /**
    * @return whether the host name or address names this machine
    */
   public static boolean isLocalhost(String host) {
      if (host == null || host.isEmpty()) {
         return false;
      }
      try {
         InetAddress address = InetAddress.getByName(host);
         return address.isLoopbackAddress() || address.isAnyLocalAddress()
               || NetworkInterface.getByInetAddress(address) != null;
      } catch (UnknownHostException | SocketException e) {
         return false;
      }
   }
}
