package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.metadata.MetadataClientException;
import com.vmware.vapi.metadata.MetadataType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

/**
 * Implementation of the ApiMetadata service with a client-side cache.
 *
 */
public final class CachingApiMetadataImpl implements ApiMetadata {
    private final ApiMetadata decorated;

    private AtomicReference<Map<String, ComponentInfoResult>> metadataCache;

    /**
     * CachingApiMetadataImpl public constructor.
     *
     * @param decorated Underlying ApiMetadata implementation,
     *         called to fetch the data.
     */
    public CachingApiMetadataImpl(ApiMetadata decorated) {
        Validate.notNull(decorated);

        this.decorated = decorated;
        this.metadataCache = new AtomicReference<Map<String, ComponentInfoResult>>(
                Collections.<String, ComponentInfoResult> emptyMap());
    }

    /**
     * Get a map of module names to fingerprint results. Decorated ApiMetadata
     * instance is queried.
     */
    @Override
    public Map<String, FingerprintResult> getFingerprint(Set<String> componentIdFilter) {
        return this.decorated.getFingerprint(componentIdFilter);
    }

    /**
     * Get a map of module names to component information results. If there is
     * component information available in the cache, and the fingerprints (from
     * the service and cache) match, the component information is not queried
     * from the service. The decorated ApiMetadata instance is queried to get
     * the fingerprints and to fetch component information when needed.
     */
    @Override
    public Map<String, ComponentInfoResult> getComponentInfo(final Set<String> componentIdFilter) {

        // There may be many threads invoking this method, but they will
        // not spawn more than few calls to
        // this.decorated.getComponentInfo(componentIdFilter). No matter how
        // many threads go through the following three lines of code, one or
        // none of them will update this.metadataCache--no thread will put
        // its possibly obsolete metadata map into the cache.

        final Map<String, ComponentInfoResult> stale = this.metadataCache.get();
        final Map<String, ComponentInfoResult> fresh = getComponentInfoImpl(this.decorated, componentIdFilter, stale);
        this.metadataCache.compareAndSet(stale, fresh);
        return fresh;
    }

    private static Map<String, ComponentInfoResult> getComponentInfoImpl(ApiMetadata apiMetadata,
            Set<String> componentIdFilter, Map<String, ComponentInfoResult> oldMetadata) {
        // Get checksum from the service, compare to the stored checksum, fetch
        // data if checksum is changed
        Map<String, FingerprintResult> newChecksums = apiMetadata.getFingerprint(componentIdFilter);
        Map<String, ComponentInfoResult> newMetadata = new HashMap<String, ComponentInfoResult>();

        Set<String> componentsToFetch = new HashSet<String>();
        for (Map.Entry<String, FingerprintResult> e : newChecksums.entrySet()) {
            String component = e.getKey();
            FingerprintResult checksum = e.getValue();
            ComponentInfoResult oldComponentInfoResult = oldMetadata.get(component);
            ComponentInfoResult newComponentInfoResult = getComponentInfoResult(
                    checksum, oldComponentInfoResult);
            if (newComponentInfoResult == null) {
                // Need to fetch this product info
                componentsToFetch.add(component);
            } else {
                newMetadata.put(component, newComponentInfoResult);
            }
        }

        if (componentsToFetch.size() > 0) {
            Map<String, ComponentInfoResult> metadataUpdate = apiMetadata.getComponentInfo(componentsToFetch);
            newMetadata.putAll(metadataUpdate);
        }

        return Collections.unmodifiableMap(newMetadata);
    }

    private static ComponentInfoResult getComponentInfoResult(
            FingerprintResult newChecksumResult,
            ComponentInfoResult oldComponentInfoResult) {

        if (newChecksumResult.getError() != null) {
            return new ErrorProductInfoResult(newChecksumResult.getError());
        }
        if (oldComponentInfoResult == null) {
            return null;
        }
        if (!oldComponentInfoResult.getErrors().isEmpty()) {
            return null;
        }
        if (!newChecksumResult.getFingerprint().equals(
                oldComponentInfoResult.getComponentInfo().getFingerprint())) {
            return null;
        }
        return oldComponentInfoResult;
    }

    private static class ErrorProductInfoResult implements ComponentInfoResult {
        private final List<MetadataClientException> errors;
        
        public ErrorProductInfoResult(MetadataClientException error) {
            Validate.notNull(error);
            this.errors = Collections.singletonList(error);
        }
        
        @Override
        public List<MetadataClientException> getErrors() {
            return errors;
        }

        @Override
        public ComponentInfo getComponentInfo() {
            return null;
        }

        @Override
        public EnumSet<MetadataType> getMetadataTypes() {
            return EnumSet.noneOf(MetadataType.class);
        }
    }
}
