package com.vmware.vsphere.vcde.vspheremgmt.session;

/**
 * A vCenter function interface, vCenter GUID as input parameter.
 * One variation of the "Callable" interface from java.util.concurrent.
 * @param <T> The method return type. 
 */
public interface VcCallable<T> {
   /**
    * Just call the method and use the callable object's parameters.
    * Caller will do the exception handling.
    * @param activeVcServerGuid active vCenter GUID
    * @return The method return value.
    * @throws Exception Normally, we should not use "throws Exception", 
    *                   just follow the original java "Callable"
    *                   interface, and caller already expect "Exception".
    */
   T call(String activeVcServerGuid) throws Exception;
}
