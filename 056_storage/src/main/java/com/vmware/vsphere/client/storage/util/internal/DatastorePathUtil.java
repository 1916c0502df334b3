package com.vmware.vsphere.client.storage.util.internal;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.storage.FileSpec;
import com.vmware.vsphere.client.storage.DatastoreCreateFolderSpec;
import com.vmware.vsphere.client.storage.DatastoreDeleteFileSpec;
import com.vmware.vsphere.client.storage.DatastoreFileCopySpec;
import com.vmware.vsphere.client.storage.DatastoreFileMoveSpec;
import com.vmware.vsphere.client.storage.DatastoreFileRenameSpec;
import com.vmware.vsphere.client.storage.InflateDiskSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class includes methods for escaping, unescaping, matching datastore
 * names, file paths and search results.
 */
public class DatastorePathUtil {

    private static final Log _logger = LogFactory
            .getLog(DatastorePathUtil.class);

    /**
     * Group 1 is the name inside the brackets and ends at the first "]". The space after it is
     * optional. Group 2 runs up to the last "/", and group 3 is the rest. Example: "[ds1]
     * vm/disk.vmdk" gives "ds1", "vm/", "disk.vmdk".
     */
    private static Pattern DATASTORE_PATH_PATTERN = Pattern
            .compile("\\[(.*?)\\] ?((?:.*?/)*)(.*)");

    /**
     * The {path} placeholder is replaced with the literal path in
     * getUnableToMatchPathErrorMessage.
     */
    private static String UNABLE_TO_MATCH_PATH_ERROR_MESSAGE_TEMPLATE =
            "Unable to match {path} to datastore path format.";

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInFileSpec(FileSpec spec) {
        spec.datastorePath = escapeDatastoreNameInPath(spec.datastorePath);
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInDatastoreCreateFolderSpec(
            DatastoreCreateFolderSpec spec) {
        spec.folderName = escapeDatastoreNameInPath(spec.folderName);
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInDatastoreDeleteFileSpec(
            DatastoreDeleteFileSpec spec) {
        // Each path is escaped in place. A null array or null element throws, and elements that do
        // not match the path format are left unchanged.
        for (int i = 0; i < spec.targetFiles.length; i++) {
            spec.targetFiles[i] = escapeDatastoreNameInPath(spec.targetFiles[i]);
        }
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInInflateDiskSpec(
            InflateDiskSpec spec) {
        spec.targetFile = escapeDatastoreNameInPath(spec.targetFile);
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInDatastoreFileCopySpec(
            DatastoreFileCopySpec spec) {
        for (int i = 0; i < spec.sourcePaths.length; i++) {
            spec.sourcePaths[i] = escapeDatastoreNameInPath(spec.sourcePaths[i]);
        }
        // The destination is escaped as well, so source and destination use the same name form.
        spec.destinationPath = escapeDatastoreNameInPath(spec.destinationPath);
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInDatastoreFileMoveSpec(
            DatastoreFileMoveSpec spec) {
        for (int i = 0; i < spec.sourcePaths.length; i++) {
            spec.sourcePaths[i] = escapeDatastoreNameInPath(spec.sourcePaths[i]);
        }
        spec.destinationPath = escapeDatastoreNameInPath(spec.destinationPath);
    }

    /**
     * Escape datastore display name
     *
     * @param spec
     */
    public static void escapeDatastoreNameInDatastoreFileRenameSpec(
            DatastoreFileRenameSpec spec) {
        spec.sourcePath = escapeDatastoreNameInPath(spec.sourcePath);
    }

    /**
     * Unescape datastore display name
     *
     * @param results
     */
    public static void unescapeDatastoreNameInSearchResults(Object results) {

        DatastoreBrowser.SearchResults[] typedResults = null;

        // searchSubFolders yields an array and search a single result. Anything else, including
        // null, becomes an empty array, so the call does nothing.
        if (results instanceof DatastoreBrowser.SearchResults[]) {
            typedResults = (DatastoreBrowser.SearchResults[]) results;
        } else if (results instanceof DatastoreBrowser.SearchResults) {
            typedResults = new DatastoreBrowser.SearchResults[1];
            typedResults[0] = (DatastoreBrowser.SearchResults) results;
        } else {
            typedResults = new DatastoreBrowser.SearchResults[0];
        }

        for (DatastoreBrowser.SearchResults result : typedResults) {
            // A null folderPath throws here, because the matcher does not accept null.
            result.folderPath = unescapeDatastoreNameInPath(result.folderPath);
        }
    }

    /**
     * Escape datastore display name in path
     *
     * @param datastorePath
     * @return <code>String</code> escaped path
     */
    public static String escapeDatastoreNameInPath(String datastorePath) {
        return escapeOrUnescapeDatastoreNameInPath(datastorePath, true);
    }

    /**
     * Unescape datastore display name in path
     *
     * @param datastorePath
     * @return <code>String</code> unescaped path
     */
    public static String unescapeDatastoreNameInPath(String datastorePath) {
        return escapeOrUnescapeDatastoreNameInPath(datastorePath, false);
    }

    /**
     * Returns <code>String</code> file path
     *
     * @param sourcePath
     * @param destinationPath
     * @param preserveSourceDirectoryStructure
     * @return destinationPath
     * @throws IllegalArgumentException
     *             thrown when either sourcePath or destinationPath cannot
     *             be matched using datastore path format
     */
    public static String getDestinationPath(String sourcePath,
            String destinationPath, boolean preserveSourceDirectoryStructure)
            throws IllegalArgumentException {

        Matcher sourcePathMatcher = DATASTORE_PATH_PATTERN
                .matcher(sourcePath);

        // If source path could not be matched to expected format
        if (!sourcePathMatcher.matches()) {
            String errorMessage =
                    getUnableToMatchPathErrorMessage(sourcePath);
            _logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        Matcher destinationPathMatcher = DATASTORE_PATH_PATTERN
                .matcher(destinationPath);

        // If destination path could not be matched to expected format
        if (!destinationPathMatcher.matches()) {
            String errorMessage =
                    getUnableToMatchPathErrorMessage(destinationPath);
            _logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        // Extract directory and file from source path
        String sourcePrefix = sourcePathMatcher
                .group(2);
        String sourceTrail = sourcePathMatcher
                .group(3);

        String destinationPrefix = destinationPathMatcher.group(2);
        String destinationTrail = destinationPathMatcher.group(3);

        // The result is built on the full destination path. The source's datastore name is
        // dropped, and only its directory and file parts are reused.
        StringBuilder destination = new StringBuilder(destinationPath);

        // A bare "[ds]" destination gets a space so the result reads "[ds] /file" and not
        // "[ds]/file". "[ds] " with a trailing space does not end with "]" and is left alone.
        if ("".equals(destinationPrefix)
                && "".equals(destinationTrail)
                && destinationPath.endsWith("]")) {
            destination.append(' ');
        }

        // Example with source "[src] a/b/c.vmdk" and destination "[dst] x": preserving gives
        // "[dst] x/a/b/c.vmdk", otherwise "[dst] x/c.vmdk".
        if (preserveSourceDirectoryStructure) {
            destination.append('/').append(sourcePrefix)
                    .append(sourceTrail);
        } else {
            destination.append('/').append(sourceTrail);
        }

        return destination.toString();
    }

    /**
     * Given a sourcePath match the trail group from its name and replace it
     * with provided trail.
     *
     * @param sourcePath
     * @param trail
     * @return the path with its trail replaced
     * @throws IllegalArgumentException
     *             thrown when sourcePath cannot be matched using
     *             datastore path format
     */
    public static String replacePathTrail(String sourcePath, String trail)
            throws IllegalArgumentException {
        Matcher sourcePathMatcher = DATASTORE_PATH_PATTERN
                .matcher(sourcePath);

        // If source path could not be matched to expected format
        if (!sourcePathMatcher.matches()) {
            String errorMessage =
                    getUnableToMatchPathErrorMessage(sourcePath);
            _logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        // Match trail group
        int trailGroupStartIndex = sourcePathMatcher.start(3);
        int trailGroupEndIndex = sourcePathMatcher.end(3);

        // Recalculate the path
        String trailPrefix = sourcePath.substring(0, trailGroupStartIndex);
        // Because matches() requires a full match, group 3 runs to the end of the string and this
        // suffix is empty.
        String trailSuffix = sourcePath.substring(trailGroupEndIndex);

        return trailPrefix + trail + trailSuffix;
    }

    /**
     * Escape or unescape datastore display name in path
     *
     * @param datastorePath
     * @param escape
     * @return <code>String</code> escaped or unescaped path
     */
    private static String escapeOrUnescapeDatastoreNameInPath(
            String datastorePath, boolean escape) {

        // Paths that do not match the format, such as ones without a leading "[", come back
        // unchanged. A null path throws.
        Matcher datastorePathMatcher = DATASTORE_PATH_PATTERN
                .matcher(datastorePath);

        if (datastorePathMatcher.matches()) {
            // The name is replaced by position, not by value, so the same text appearing later in
            // the directory or file part is not touched.
            int datastoreNameGroupStartIndex = datastorePathMatcher.start(1);
            int datastoreNameGroupEndIndex = datastorePathMatcher.end(1);

            String datastoreName = datastorePath.substring(
                    datastoreNameGroupStartIndex, datastoreNameGroupEndIndex);

            if (escape) {
                datastoreName = MixedUtil
                        .escapeVimEntityNameSpecialChars(datastoreName);
            } else {
                datastoreName = MixedUtil
                        .unescapeVimEntityNameSpecialChars(datastoreName);
            }

            String datastoreNamePrefix = datastorePath.substring(0,
                    datastoreNameGroupStartIndex);
            String datastoreNameSuffix = datastorePath
                    .substring(datastoreNameGroupEndIndex);

            datastorePath = datastoreNamePrefix + datastoreName
                    + datastoreNameSuffix;
        }

        return datastorePath;
    }

    /**
     * Returns the error message when path could not be matched
     *
     * @param path
     * @return the error message for the given path
     */
    private static String getUnableToMatchPathErrorMessage(String path) {
        // quoteReplacement makes any "$" or "\" in the path appear literally instead of being read
        // as a group reference.
        return UNABLE_TO_MATCH_PATH_ERROR_MESSAGE_TEMPLATE
                .replaceAll("\\{path\\}", Matcher.quoteReplacement(path));
    }

}
