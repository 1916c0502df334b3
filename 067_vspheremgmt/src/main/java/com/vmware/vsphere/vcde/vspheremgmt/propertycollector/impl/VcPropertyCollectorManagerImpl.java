/*
 * Keeps one VcPropertyCollector per string key, created on first request, plus a registry of
 * watched property names per vim type that is copied into each collector when it is created.
 * Creation and removal run under a private lock with a second check, so concurrent callers for one
 * key share a single collector that is initialized and registered with the diagnostics initializer
 * before it appears in the map. Properties registered later are not pushed to existing collectors;
 * only collectors created afterwards receive them.
 */
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector.impl;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticsValueInitializer;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollector;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class VcPropertyCollectorManagerImpl implements VcPropertyCollectorManager {

    @Autowired
    private VcVimHandleFactory       vcVimHandleFactory;
    @Autowired
    private DiagnosticsValueInitializer valueCollectorInitializer;

    /**
     * Synchronized so the unlocked containsKey/get checks can read safely while other threads
     * write under the lock.
     */
    private volatile Map<String, VcPropertyCollector> vcPropertyCollectorMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Plain HashMap; every read and write of it happens while holding vcPropertyCollectorsLock.
     */
    private final Map<Class<?>, Set<String> > propertyMap = new HashMap<>();
    private final Object vcPropertyCollectorsLock = new Object();
    /**
     * Passed to each new collector; stays zero unless set, and changing it does not affect
     * collectors already created.
     */
    private int maxWaitSeconds;

    /**
     * Get or create VcPropertyCollector for the given <em>key</em>.
     * @param key                   (constant name of the collector)
     * @return                      {@link VcPropertyCollector}
     */
    @Override
    public VcPropertyCollector getOrCreateVcPropertyCollector(String key) {
        assert key != null;
        if (!vcPropertyCollectorMap.containsKey(key)) {
            synchronized (vcPropertyCollectorsLock) {
                if (!vcPropertyCollectorMap.containsKey(key)) {
                    final VcPropertyCollector vcPropertyCollector = new VcPropertyCollector(key,
                            vcVimHandleFactory,maxWaitSeconds);
                    //register all known properties with the new collector
                    for (Class<?> prop: propertyMap.keySet()) {
                        final Set<String> set = propertyMap.get(prop);
                        vcPropertyCollector.registerProperties(prop, set.toArray(new String[set.size()]));
                    }
                    // Init and diagnostics registration come before put, so no thread finds an
                    // uninitialized collector in the map; if init throws, nothing is stored and
                    // the next call tries again.
                    vcPropertyCollector.init();
                    valueCollectorInitializer.registerValueProvider(vcPropertyCollector);
                    vcPropertyCollectorMap.put(key, vcPropertyCollector);
                }
            }
        }
        // A removal between the check above and this get returns null, and the recursive call then
        // creates a fresh collector.
        final VcPropertyCollector vcPropertyCollector = vcPropertyCollectorMap.get(key);
        if (vcPropertyCollector==null){
            return getOrCreateVcPropertyCollector(key);
        }
        return vcPropertyCollector;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePropertyCollector(String key) {
        VcPropertyCollector vcPropertyCollector = vcPropertyCollectorMap.get(key);
        if (vcPropertyCollector == null) {
            return;
        }
        synchronized (vcPropertyCollectorsLock) { // do the VcPropertyCollector destroy() thing, also in locked state
            vcPropertyCollector = vcPropertyCollectorMap.get(key);
            if (vcPropertyCollector != null) {
                vcPropertyCollectorMap.remove(key);
                vcPropertyCollector.destroy();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void registerProperties(Class<?> vimType,String... props) {
        // One set per type, so duplicate names collapse: registering ("name") then ("name",
        // "runtime") leaves {name, runtime}; null props still records an empty set for the type.
        synchronized (vcPropertyCollectorsLock) {
            Set<String> p = propertyMap.get(vimType);
            if (p==null){
                p =  new HashSet<>();
                propertyMap.put(vimType,p);
            }
            if (props!=null){
                p.addAll(Arrays.asList(props));
            }
        }
    }

    public int getMaxWaitSeconds() {
        return maxWaitSeconds;
    }

    public void setMaxWaitSeconds(int maxWaitSeconds) {
        this.maxWaitSeconds = maxWaitSeconds;
    }
}
