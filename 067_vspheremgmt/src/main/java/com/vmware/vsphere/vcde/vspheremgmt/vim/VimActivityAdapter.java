package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vcloud.activity.toolkit.simple.ActivityFutureAdapter;
import com.vmware.vcloud.activity.toolkit.simple.NamedEntity;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.concurrent.Future;

/**
 * An adapter which can create proxies for {@link ManagedObject}s.
 * The proxy wraps the actual vim stub.
 */
public class VimActivityAdapter extends ActivityFutureAdapter {

   public VimActivityAdapter(SimpleActivity<?> activity) {
      super((SimpleActivity) activity);
   }

   /**
    * Creates a vim stub and wraps it in a proxy registered with this adapter.
    */
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference moref, VcVimHandle handle) {
      // The real stub stays behind the proxy through addProxy; callers only ever receive the
      // proxy.
      final ManagedObject stub = handle.getSvc().getClient().createStub(type, moref);
      final T proxy = (T)type.cast(createProxy(type));
      addProxy(proxy, stub);
      return proxy;
   }

   /**
    * Converts the string form with IdUtils.getMoRef, then proceeds as the mo-ref overload.
    */
   public <T extends ManagedObject> T createStub(Class<T> type, String moref, VcVimHandle handle) {
      return createStub(type, IdUtils.getMoRef(moref), handle);
   }

   @Override
   public Class<?> getNamedFutureType() {
      return NamedFuture.class;
   }

   /**
    * The entity is cast directly, so it must implement Future or a ClassCastException is thrown.
    */
   @Override
   public Future<?> createFuture(NamedEntity entity) {
      return (Future<?>)entity;
   }
}
