/*
 * Runs the dir-cli command-line tool and converts X.509 certificates to text for certificate work.
 * getServicesList, updateService and publishTrustedRootCertificate first check that the tool file
 * is executable. They then build an argument array, log a command line without the password value,
 * and start the process through runCommand or runCommandAndGetOutput, which read the process
 * streams with getStreamData and wait for the exit value. updateService relies on findService,
 * which scans the names returned by getServicesList. convertToPem produces the Base64 text that
 * getCertificateText and writeCertificateToFile reuse.
 */
package com.vmware.psc.client.vecs;

import com.vmware.af.VmAfClient;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VecsUtil {

    private static final Log _logger = LogFactory.getLog(VecsUtil.class);

    private static String VMWARE_CIS_HOME = "VMWARE_CIS_HOME";
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String WINDOWS = "Windows";
    private static final String WINDOWS_DIR_CLI_PATH_FROM_HOME = "\\vmafdd\\dir-cli.exe";
    /** The dir-cli tool: system property psc.dircli.path, by default its installed place. */
    private static final String LINUX_DIR_CLI_PATH =
          System.getProperty("psc.dircli.path", "/usr/lib/vmware-vmafd/bin/dir-cli");
    /**
     * Read once when the class loads, and only the Windows paths use it.
     */
    private static final String VMWARE_CIS_HOME_PATH = System.getenv(VMWARE_CIS_HOME);
    private static final String LOCALHOST = "localhost";

    /**
     * True when the os.name system property contains "Windows" with that exact case; it decides
     * which dir-cli path both path getters return.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").contains(WINDOWS);
    }

    public static String getDirCliPath() {
        if (isWindows()) {
            return VMWARE_CIS_HOME_PATH + WINDOWS_DIR_CLI_PATH_FROM_HOME;
        } else {
            return LINUX_DIR_CLI_PATH;
        }
    }

    /**
     * Gives the same path as getDirCliPath, but on Windows wrapped in double quotes; callers use
     * it only in logged command text, while exec and the file check get the unquoted path.
     */
    public static String getExecutableDirCliPath() {
        if (isWindows()) {
            return "\"" + VMWARE_CIS_HOME_PATH + WINDOWS_DIR_CLI_PATH_FROM_HOME + "\"";
        } else {
            return LINUX_DIR_CLI_PATH;
        }
    }

    /**
     * Reads the stream to its end and logs each line at info level. The platform line separator is
     * appended after every line, so the lines "a" and "b" become "a" + sep + "b" + sep, and an
     * empty stream gives "". Closing the reader also closes the given stream.
     */
    public static String getStreamData(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder contentBuilder = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null) {
            contentBuilder.append(line + System.lineSeparator());
            _logger.info(line);
        }
        reader.close();
        return contentBuilder.toString();
    }

    /**
     * Returns true only for a path that exists, is not a directory and is executable; any
     * exception while checking also gives false.
     */
    public static boolean checkFileValidity(String path) {
        try {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                if (file.canExecute()) {
                    return true;
                } else {
                    _logger.error("File is not executable: " + path);
                    return false;
                }
            }
            _logger.error("File not found " + path);
            return false;
        } catch (Exception e) {
            _logger.error("Error checking file" + path);

        }
        return false;
    }

    /**
     * Splits at whitespace with no quote handling, so "dir-cli service list" gives {"dir-cli",
     * "service", "list"}, and a token containing a space becomes two arguments.
     */
    private static String[] toArguments(String command) {
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] arguments = new String[tokenizer.countTokens()];
        for (int i = 0; tokenizer.hasMoreTokens(); i++) {
            arguments[i] = tokenizer.nextToken();
        }
        return arguments;
    }

    public static boolean runCommand(String command) {
        return runCommand(toArguments(command));
    }

    /**
     * Returns true when the process exits with a value of zero or below. A positive exit value is
     * logged together with the collected error text and gives false, and any exception also gives
     * false.
     */
    private static boolean runCommand(String[] command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            // Standard error is read fully before waitFor, so its text is ready to log if the exit
            // value is positive.
            String error = getStreamData(process.getErrorStream());
            int exitValue = process.waitFor();
            if (exitValue <= 0) {
                return true;
            } else {
                _logger.error("Command could not be run successfully. Returned exit value " + exitValue);
                _logger.error(error);
                return false;
            }
        } catch (Exception e) {
            _logger.error("Command could not be run successfully", e);
            return false;
        }

    }

    public static String runCommandAndGetOutput(String command) {
        return runCommandAndGetOutput(toArguments(command));
    }

    /**
     * Returns the whole standard output when the exit value is zero or below, and null when it is
     * positive. Unlike runCommand, any exception is wrapped in an IllegalArgumentException and
     * thrown.
     */
    private static String runCommandAndGetOutput(String[] command) {
        Process process = null;
        String outputString = null;
        try {
            process = Runtime.getRuntime().exec(command);
            // Standard output is drained completely before standard error is read.
            String output = getStreamData(process.getInputStream());
            String error = getStreamData(process.getErrorStream());
            int exitValue = process.waitFor();
            if (exitValue <= 0) {
                return output;
            } else {
                _logger.error("Command could not be run successfully. Returned exit value " + exitValue);
                _logger.error(error);
                return null;
            }
        } catch (Exception e) {
            _logger.error("Command could not be run successfully", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null when the tool file fails checkFileValidity; otherwise returns the service names
     * parsed from the numbered lines of "service list", in output order. IllegalArgumentException
     * from the command and IndexOutOfBoundsException are logged and rethrown.
     */
    public static ArrayList<String> getServicesList(String login, String password) {
        ArrayList<String> services = new ArrayList<String>();
        try {
            if (!checkFileValidity(getDirCliPath())) {
                _logger.error("Cannot get services list. Dir-cli not found.");
                return null;
            }
            // The logged text leaves out the login and the password value, while the real
            // arguments carry both.
            _logger.info("Running: " + getExecutableDirCliPath() + " service list --password <password>");
            String output = runCommandAndGetOutput(new String[] { getDirCliPath(), "service", "list",
                    "--login", login, "--password", password });
            String[] lines = output.split(System.lineSeparator());
            for (String s : lines) {
                Pattern regex;
                // Takes only lines that start with digits: "1. svc-a" and "12 svc-a" both yield
                // "svc-a" through group 2, and lines without a leading number are skipped.
                regex = Pattern.compile("(^\\d+\\s*[\\.]?\\s*)(.*)");
                Matcher regexMatcher = regex.matcher(s);
                if (regexMatcher.find()) {
                    services.add(regexMatcher.group(2).trim());
                }
            }
            return services;
        } catch (IndexOutOfBoundsException e) {
            _logger.error("Error in splitting and getting service names. ");
            throw e;
        } catch (IllegalArgumentException e) {
            _logger.error("Error in getting services.");
            throw e;
        }
    }

    /**
     * Base64-encodes the certificate's DER bytes with a default codec; the result has no BEGIN or
     * END marker lines.
     */
    public static String convertToPem(X509Certificate certificate) throws CertificateEncodingException {
        Base64 encoder = new Base64();
        byte[] encodedData = certificate.getEncoded();
        return new String(encoder.encode(encodedData));
    }

    /**
     * Joins the Base64 text of each certificate with no separator between them, so an empty array
     * gives "". An encoding failure becomes a RuntimeException.
     */
    public static String getCertificateText(X509Certificate[] certs) {
        String certificateText = "";
        try {
            for (int i = 0; i < certs.length; i++) {
                certificateText += convertToPem(certs[i]);
            }
        } catch (CertificateEncodingException e) {
            _logger.error("Certificate is not of proper format. Error converting X509Certificate to String", e);
            throw new RuntimeException("Certificate is not of proper format. Error converting X509Certificate to String.");
        }
        return certificateText;
    }

    /**
     * Writes each certificate in the file filePath + "/" + filename as a BEGIN line, its Base64
     * line and an END line, so two certificates give six lines with no trailing newline. IO and
     * encoding errors give false, and the writer is closed in every case.
     */
    public static boolean writeCertificateToFile(X509Certificate[] certs, String filePath,
            String filename) {
        File file = null;
        BufferedWriter output = null;
        try {
            file = new File(filePath + "/" + filename);

            if (!file.exists()) {
                file.createNewFile();
            }

            String content = "";

            // A FileWriter without append mode replaces any earlier content in the file.
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            output = new BufferedWriter(fileWriter);

            for (int i = 0; i < certs.length; i++) {
                output.write(BEGIN_CERT);
                String encodedCert = convertToPem(certs[i]).trim();
                output.newLine();
                output.write(encodedCert);
                output.newLine();
                output.write(END_CERT);
                // A line break goes only between certificates, never after the last one.
                if (i < certs.length - 1) {
                    output.newLine();
                }
            }
            output.flush();
        } catch (IOException e) {
            _logger.error("Error writing to file: " + filePath + "/" + filename);
            return false;
        } catch (CertificateEncodingException e) {
            _logger.error("Certificate is not of proper format. Error converting X509Certificate to String", e);
            return false;
        } finally {
            StreamUtil.close(output);
        }
        return true;
    }

    /**
     * For "localhost" (trimmed, in any case) asks the local VmAfClient for its PNID; any other
     * name is returned untouched, untrimmed. Any failure becomes a RuntimeException.
     */
    public static String getFqdn(String server) {
        try {
            if (server.trim().equalsIgnoreCase(LOCALHOST)) {
                VmAfClient client = new VmAfClient(LOCALHOST);
                return client.getPNID();
            } else {
                return server;
            }
        } catch (Exception e) {
            _logger.error("Error in getting FQDN for " + LOCALHOST + ".");
            throw new RuntimeException("Error in getting FQDN for " + LOCALHOST + ".");
        }
    }

    /**
     * Returns false if the tool is not executable or if findService finds no matching service.
     * Otherwise it runs "service update" with the certificate file certFilePath + "/" +
     * certFilename and returns runCommand's result.
     */
    public static boolean updateService(String vecsStoreName, String filePath, String filename,
            String serviceName,
            String username, String password, String certFilePath, String certFilename) {
        if (!checkFileValidity(getDirCliPath())) {
            _logger.error("Cannot get services list. Dir-cli not found.");
            return false;
        }
        String service = findService(vecsStoreName, filePath, serviceName, username, password);
        if (StringUtil.isNullOrEmpty(service)) {
            _logger.error("Cannot find service that starts with " + serviceName);
            return false;
        }
        String certPath = certFilePath + "/" + certFilename;
        String runCommand = getExecutableDirCliPath() + " service update --name "
                + service + " --cert " + certPath + " --login " + username
                + " --password ";
        _logger.info("Running: " + runCommand);
        return runCommand(new String[] { getDirCliPath(), "service", "update", "--name", service,
                "--cert", certPath, "--login", username, "--password", password });
    }

    /**
     * Builds the expected name as serviceName + "-" + the trimmed store name, e.g. "machine" and "
     * store1 " give "machine-store1". It compares that name with each listed name, trimmed and
     * case-insensitively. It returns the built name, not the listed spelling, or null when nothing
     * matches or any exception occurs.
     */
    private static String findService(String vecsStoreName, String filePath, String serviceName,
            String username, String password) {
        String service = serviceName + "-" + vecsStoreName.trim();
        _logger.info("Got service name: " + service);
        try {
            boolean found = false;
            for (String servicename : getServicesList(username, password)) {
                if (servicename.trim().equalsIgnoreCase(service.trim())) {
                    _logger.info("Matching service found: " + servicename);
                    found = true;
                    break;
                }
            }
            if (!found) {
                service = null;
            }
        } catch (Exception e) {
            _logger.error("Matching service not found.");
            service = null;
        }
        return service;
    }

    /**
     * Keeps only SAN entries whose value is a String and whose type is 2 or 7, in certificate
     * order. Entries that are null, do not have two elements, or hold a non-Integer type are
     * skipped. A parsing failure is logged and rethrown.
     */
    public static List<String> getSubjectAlternativeNames(X509Certificate cert)
            throws CertificateParsingException {
        List<String> result = new ArrayList<String>();
        Collection<List<?>> subjectAlternativeNamesList = null;
        try {
            subjectAlternativeNamesList = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            _logger.error("Error in getting certificate SAN", e);
            throw e;
        }
        if (subjectAlternativeNamesList == null) {
            // A certificate without SANs yields an immutable empty list, while other results are a
            // new ArrayList.
            return Collections.emptyList();
        }
        for (List<?> subjectAlternativeNames : subjectAlternativeNamesList) {
            if (subjectAlternativeNames == null || subjectAlternativeNames.size() != 2) {
                continue;
            }
            try {
                int type = (Integer) subjectAlternativeNames.get(0);
                Object valueObject = subjectAlternativeNames.get(1);
                // The value check comes before the type check, so any non-String value is logged
                // as a warning whatever its type.
                if (valueObject == null || !(valueObject instanceof String)) {
                    _logger.warn("Unexpected value type " + valueObject + " for SSL certificate " + cert);
                    continue;
                }
                String value = (String) valueObject;
                // 2 is a DNS name, 7 is an IP address
                if ((2 == type) || (7 == type)) {
                    result.add(value);
                }
            } catch (ClassCastException e) {
                _logger.warn("Error in casting a SAN. Will continue to iterate other SAN values",
                        e);
            }
        }
        return result;
    }

    /**
     * Publishes the file filePath + "/" + vecsStoreName with "trustedcert publish" and returns
     * runCommand's result, or false when the tool is not executable.
     */
    public static boolean publishTrustedRootCertificate(byte[] cert, String filePath,
            String vecsStoreName,
            String userName, String password, boolean isChain) {
        if (!checkFileValidity(getDirCliPath())) {
            _logger.error("Cannot get services list. Dir-cli not found.");
            return false;
        }
        String certPath = filePath + "/" + vecsStoreName;
        String runCommand = getExecutableDirCliPath() + " trustedcert publish --cert "
                + certPath
                + " --login " + userName + " --password ";
        _logger.info("Running: " + runCommand);
        List<String> arguments = new ArrayList<String>();
        arguments.add(getDirCliPath());
        arguments.add("trustedcert");
        arguments.add("publish");
        arguments.add("--cert");
        arguments.add(certPath);
        arguments.add("--login");
        arguments.add(userName);
        arguments.add("--password");
        arguments.add(password);
        // When isChain is set, "--chain" is added as the last argument.
        if (isChain) {
            arguments.add("--chain");
        }
        return runCommand(arguments.toArray(new String[arguments.size()]));
    }

    public static boolean refreshVmDir() {
        return true;
    }
}
