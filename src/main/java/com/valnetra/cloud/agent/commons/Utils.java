/*
 * Static helpers for an agent: running shell commands with stderr merged into stdout, timestamped
 * log lines, masking of sensitive strings, version and file-name parsing, field validation, and
 * per-volume temporary directories beside the running jar. Both command runners build a
 * ProcessBuilder and pass it to the private executeCommand. executeCommand reads all output before
 * it waits for the exit code, and can parse progress percentages into a VolumeStatus. The
 * file-removal helpers build a command through GenericCommandBuilder and catch every failure,
 * recording it in the status log or the class logger instead of throwing.
 */
package com.valnetra.cloud.agent.commons;

import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.DebugParameters;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.services.ProcessService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static methods; the private constructor throws, so even reflection cannot
 * create an instance.
 */
public final class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String getBuildProperty(String propertyName) throws IOException {
        // Loads build.properties from the classpath root on every call, with no caching; returns
        // null when the key is absent.
        try (InputStream is = Utils.class.getResourceAsStream("/build.properties")) {
            Properties p = new Properties();
            p.load(is);
            return p.getProperty(propertyName);
        }
    }

    /**
     * Seconds with up to three decimals and trailing zeros dropped: 2 s plus 500,000,000 ns gives
     * 2 + 0.5, shown as "2.5", and exactly 3 s gives "3". The decimal separator follows the
     * default locale.
     */
    public static String prettyDuration(Duration duration) {
        double seconds = duration.getSeconds();
        double nano = duration.getNano();
        DecimalFormat df = new DecimalFormat("#.###");
        double fullNumber = seconds + (nano / 1_000_000_000);
        return df.format(fullNumber);
    }

    /**
     * Negative when finished precedes started, because Duration.between keeps the sign.
     */
    public static String prettyDuration(Instant started, Instant finished) {
        return prettyDuration(Duration.between(started, finished));
    }

    /**
     * Rethrows any failure, including InterruptedException, unchecked, so callers need no throws
     * clause.
     */
    public static void sleepRuntimeException(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String removeTrailingSlash(String data) {
        return data == null ? null : data.replaceFirst("/*$", "");
    }

    public static String executeBashCommand(String command, List<String> logs) throws IOException, InterruptedException {
        return executeBashCommand(command, false, logs);
    }

    /**
     * Always runs /bin/bash, whatever the OS, unlike executeCommandLine. When logs is non-null it
     * gets a timestamped entry before and after the run. A non-zero exit throws a RuntimeException
     * carrying the output unless ignoreExitCode is set.
     */
    public static String executeBashCommand(String command, boolean ignoreExitCode, List<String> logs) throws IOException, InterruptedException {
        if (logs != null) {
            logs.add(currentTimestampBlock("Execute the command: " + command));
        }
        // The buffer and the builder travel together so that executeCommand appends into this same
        // StringBuilder.
        Pair<StringBuilder, ProcessBuilder> executionParams = obtainOutputAndProcessBuilder();
        executionParams.getValue().command("/bin/bash", "-c", command);
        String result = executeCommand(executionParams.getValue(), executionParams.getKey(), ignoreExitCode, null);
        if (logs != null) {
            logs.add(currentTimestampBlock("Command output: " + result));
        }
        return result;
    }

    private static Pair<StringBuilder, ProcessBuilder> obtainOutputAndProcessBuilder() {
        StringBuilder output = new StringBuilder();
        ProcessBuilder builder = new ProcessBuilder();
        // Merging stderr into stdout lets one reader drain both streams, so error text shows up in
        // the result and the child cannot stall on an unread stderr pipe.
        builder.redirectErrorStream(true);
        return Pair.of(output, builder);
    }

    /**
     * Drains output to end of stream before waitFor, so the child never blocks on a full pipe.
     * Lines are joined with \n and get no trailing newline. When status is given, lines containing
     * "percent" update its progress.
     */
    private static String executeCommand(ProcessBuilder builder, StringBuilder output, boolean ignoreExitCode, VolumeStatus status) throws IOException, InterruptedException {
        Process process = builder.start();
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String lineFeed = "";
            String line;
            while ((line = stdInput.readLine()) != null) {
                if (Objects.nonNull(status) && line.contains("percent")) {
                    try {
                        // Takes the text between the first space and "percent": "progress 42
                        // percent" gives " 42 ", which trims to 42. A parse failure is only
                        // logged, and output collection goes on.
                        String percent = line.substring(line.indexOf(" "), line.indexOf("percent"));
                        status.setPercent(Integer.parseInt(percent.trim()));
                    } catch (Exception e) {
                        log.error("unexpected parse error", e);
                    }
                }
                output.append(lineFeed).append(line);
                lineFeed = "\n";
            }
        }
        int exitCode = process.waitFor();
        // With ignoreExitCode the output is returned even after a failed exit; otherwise the whole
        // output becomes the exception message.
        if (exitCode != 0 && !ignoreExitCode) {
            throw new RuntimeException(output.toString());
        }
        return output.toString();
    }

    public static String executeCommandLine(String command, VolumeStatus status) throws AgentException {
        return executeCommandLine(command, false, status);
    }

    /**
     * Uses bash on Unix-like systems and PowerShell on Windows; any other OS fails before a
     * process starts. Every failure from executeCommand, including the non-zero-exit
     * RuntimeException, is rethrown as AgentException prefixed with the command text.
     */
    public static String executeCommandLine(String command, boolean ignoreExitCode, VolumeStatus status) throws AgentException {
        if (status != null) {
            status.addLogMessage("Execute the command: " + command);
        }

        StringBuilder output = new StringBuilder();

        ProcessBuilder builder = new ProcessBuilder();
        builder.redirectErrorStream(true);
        if (SystemUtils.IS_OS_UNIX) {
            builder.command("/bin/bash", "-c", command);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            builder.command("powershell.exe", "-Command", command);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }

        String result = "";

        try {
            result = executeCommand(builder, output, ignoreExitCode, status);
        } catch (Exception e) {
            throw new AgentException(command + " error in run command in agent side: " + e.getMessage());
        }

        if (status != null) {
            status.addLogMessage("Command output:  " + result);
        }

        return result;
    }

    /**
     * Null gives an empty string. A new SimpleDateFormat is made per call because that class is
     * not thread-safe; the JVM default time zone applies.
     */
    public static String convertDateToString(Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            result = sdf.format(date);
        }
        return result;
    }

    public static String currentTimestampBlock(String message) {
        // Yields "[<timestamp>] [INFO] message", with the timestamp from convertDateToString.
        return MessageFormat.format("[{0}] [INFO] {1}", convertDateToString(new Date()), message);
    }

    public static String currentTimestampBlock(String message, String level) {
        // A null or empty level falls back to INFO and others are upper-cased, so "warn" becomes
        // WARN; a whitespace-only level counts as non-empty and is kept.
        return MessageFormat.format("[{0}] [{1}] {2}", convertDateToString(new Date()), StringUtils.isEmpty(level) ? "INFO" : level.toUpperCase(), message);
    }

    public static String currentTimestampBlock(String message, String level, String tag) {
        // Uses isBlank, so a whitespace-only level or tag counts as missing; a tag "db" is
        // rendered as "[db] " just before the message.
        return MessageFormat.format("[{0}] [{1}] {2}{3}", convertDateToString(new Date()), StringUtils.isBlank(level) ? "INFO" : level.toUpperCase(), StringUtils.isBlank(tag) ? "" : "[" + tag + "] ", message);
    }

    public static int calculatePercentage(double completed, double total) {
        // Rounds half up after scaling: 1 of 3 gives 33.33, so 33, and 2 of 3 gives 66.67, so 67.
        return (int) Math.round(100.0 * completed / total);
    }

    public static String maskPassword(String password) {
        // Keeps only the first character and the length: "secret" becomes "s(len=6)"; null or
        // empty returns the literal text "null".
        return null != password && !password.isEmpty() ? password.charAt(0) + "(len=" + password.length() + ")" : "null";
    }

    public static String replaceSensitiveData(String data, SensitiveDataHolder sensitiveDataHolder) {
        // Blank data or a null holder returns data unchanged.
        if (StringUtils.isBlank(data) || null == sensitiveDataHolder) {
            return data;
        }
        // Each non-blank value is replaced wherever it occurs, in holder order, on the text
        // already masked so far: "pw=secret" with value "secret" becomes "pw=s(len=6)".
        for (String s : sensitiveDataHolder.getSensitiveData())
            if (!StringUtils.isBlank(s))
                data = data.replace(s, maskPassword(s));
        return data;
    }

    /**
     * @param length max result digits
     * @return random number as a string
     */
    public static synchronized String generateRandomId(int length) {
        // Uses the decimal absolute value of the UUID's high 64 bits, at most 19 digits, and cuts
        // it to length digits. A length of zero or less, or one not below the digit count, keeps
        // the whole string. BigInteger makes abs work even for Long.MIN_VALUE.
        UUID uuid = UUID.randomUUID();
        BigInteger mostSigBits = BigInteger.valueOf(uuid.getMostSignificantBits());
        String result = mostSigBits.abs().toString();
        if (0 < length && length < result.length()) {
            result = result.substring(0, length);
        }
        return result;
    }

    public static String timeDurationInWords(Timestamp startTimestamp, Timestamp finishTimestamp) {
        Instant start = startTimestamp.toInstant();
        Instant finish = finishTimestamp.toInstant();
        // Words such as "1 hour 5 minutes", with zero units at both ends suppressed; if start is
        // after finish, the absolute span is formatted and prefixed with "-".
        if (!start.isAfter(finish)) {
            return DurationFormatUtils.formatDurationWords(Duration.between(start, finish).toMillis(), true, true);
        }
        return "-" + DurationFormatUtils.formatDurationWords(Math.abs(Duration.between(start, finish).toMillis()), true, true);
    }

    /**
     * Runs the removal command through bash, passing the status log list as the command log. Every
     * failure, including a non-zero exit, is caught and reported to status or, without one, to the
     * class logger.
     */
    public static void removeFilesSilently(List<String> rmList, VolumeStatus status) {
        try {
            executeBashCommand(GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList), status != null ? status.getLogs() : null);
            String message = MessageFormat.format("Removed {0} temporary files. Files: {1}", rmList.size(), StringUtils.join(rmList, " ; "));
            if (status != null) {
                status.addLogMessage(message);
            } else {
                log.info(message);
            }
        } catch (Exception e) {
            String message = MessageFormat.format("Remove Files command error: {0}", e.getMessage());
            if (status != null) {
                status.addLogMessage(message);
            } else {
                log.warn(message);
            }
        }
    }

    public static String getMajorVersion(String version) {
        // Everything before the first dot: "12.1.0" gives "12"; null, blank or dotless input comes
        // back unchanged.
        if (StringUtil.isNotBlank(version) && version.contains(".")) {
            return version.substring(0, version.indexOf("."));
        } else {
            return version;
        }
    }

    public static String getVersion(String versionString, int depth) {
        String[] components = versionString.split("\\.");
        if (components.length >= depth) {
            StringBuilder result = new StringBuilder(components[0]);
            for (int i = 1; i < depth; ++i) {
                result.append('.').append(components[i]);
            }
            return result.toString();
        }
        return versionString;
    }

    public static String[] listDirectories(String path) {
        File file = new File(path);
        // Returns bare names, not paths; File.list returns null when path is not a readable
        // directory.
        return file.list((current, name) -> new File(current, name).isDirectory());
    }

    public static String[] listFilesAndDirectories(String path) {
        File file = new File(path);
        // Same null result as listDirectories for a path that is not a readable directory.
        return file.list();
    }

    public static File findOnlyOneFile(String searchPath, String wildcardFilter) throws AgentException {
        // The cast picks the FileFilter overload of listFiles, since WildcardFileFilter also
        // implements FilenameFilter. The search covers only the top level, not subdirectories.
        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter));
        // Exactly one match is required: none, or an unreadable path, fails here, and several
        // matches fail below with all of their absolute paths listed.
        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("No ''{0}'' files found in ''{1}''", wildcardFilter, searchPath));
        } else if (files.length > 1) {
            List<String> pathNames = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("More than one ''{0}'' file found in ''{1}''. List of files: [{2}]",
                    wildcardFilter, searchPath, StringUtils.join(pathNames, " ; ")));
        }
        return files[0];
    }

    public static void checkRequiredField(String fieldName, String val, Integer sizeFrom, Integer sizeTo) throws AgentException {
        // Blank means null, empty or whitespace-only. sizeFrom and sizeTo are inclusive length
        // bounds, each skipped when null: bounds 3 and 5 accept "abc" and "abcde" but reject "ab".
        if (StringUtil.isBlank(val)) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }
        if (sizeFrom != null && val.length() < sizeFrom) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol",
                    fieldName, sizeFrom));
        }
        if (sizeTo != null && val.length() > sizeTo) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol",
                    fieldName, sizeTo));
        }
    }

    public static void checkRequiredField(String fieldName, Integer val, Integer sizeFrom, Integer sizeTo) throws AgentException {
        // Same checks, but the bounds apply to the number itself rather than to a length, again
        // inclusively.
        if (null == val) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }
        if (sizeFrom != null && val < sizeFrom) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol",
                    fieldName, sizeFrom));
        }
        if (sizeTo != null && val > sizeTo) {
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol",
                    fieldName, sizeTo));
        }
    }

    public static void checkRequiredField(String fieldName, String val) throws AgentException {
        checkRequiredField(fieldName, val, null, null);
    }

    public static boolean umountDisabled(VdbConfiguration vdbConfiguration) {
        // Finds the first advanced parameter whose name matches acc_debug, ignoring case, and
        // splits its value on semicolons. The result is true only when a trimmed entry equals
        // no_umount exactly, as in "trace; no_umount". A missing parameter or a null value gives
        // false.
        AdvancedParam debugParam = vdbConfiguration.getAdvancedParams().stream()
                .filter(ap -> SpecialParameters.acc_debug.name().equalsIgnoreCase(ap.getName())).findFirst().orElse(null);
        if (null != debugParam && null != debugParam.getValue()) {
            return Arrays.stream(debugParam.getValue().split(";")).map(String::trim)
                    .anyMatch(s -> DebugParameters.no_umount.name().equals(s));
        }
        return false;
    }

    public static AdvancedParam getPostSqlScriptPathParameter(VdbConfiguration vdbConfiguration) {
        // Names match ignoring case; returns null when none matches, so callers must check.
        return vdbConfiguration.getAdvancedParams().stream()
                .filter(param -> SpecialParameters.PostSqlScriptPath.name().equalsIgnoreCase(param.getName()))
                .findAny()
                .orElse(null);
    }

    /**
     * @param fileName       filename should be something like spfileTESTSERVER.ora
     * @param wildcardFilter should be something like spfile*.ora there is only one asterisk
     * @return sid from filename for above example will return TESTSERVER
     * @throws AgentException if wildcard filter doesn't meet requirements
     */
    public static String extractSidFromFileName(String fileName, String wildcardFilter) throws AgentException {
        // Zero asterisks fail here; two or more fail after the split.
        if (!wildcardFilter.contains("*")) {
            throw new AgentException("Wildcard should contain only one asterisk '*'. Example: spfile*.ora");
        }
        // Limit -1 keeps empty pieces, so "spfile*" gives ["spfile", ""], and a second asterisk
        // always adds a third piece.
        String[] partsToRemove = wildcardFilter.split("\\*", -1);
        if (partsToRemove.length > 2) {
            throw new AgentException("Wildcard should contain only one asterisk '*'. Example: spfile*.ora");
        }
        String startWith = partsToRemove[0];
        String endWith = partsToRemove[1];
        // Each piece is removed only if the name really starts or ends with it, so a non-matching
        // name comes back partly or wholly unchanged.
        return StringUtils.removeEnd(StringUtils.removeStart(fileName, startWith), endWith);
    }

    public static void removeFileSilently(VolumeStatus status, String fileAbsolutePath) {
        // An anonymous ArrayList subclass holds the single path, which then goes to the
        // status-first overload.
        List<String> rmList = new ArrayList<String>() {{
            add(fileAbsolutePath);
        }};
        removeFilesSilently(status, rmList);
    }

    public static void removeFilesSilently(VolumeStatus status, List<String> rmList) {
        try {
            // Unlike the list-first overload, this one uses buildRemoveFileCommand and
            // executeCommandLine, so the shell follows the OS. Failures go to status at WARNING
            // level. status is dereferenced in both branches, so it must be non-null.
            executeCommandLine(GenericCommandBuilder.buildRemoveFileCommand(rmList), status);
            status.addLogMessage("Removed " + rmList.size() + " temporary files.");
        } catch (Exception e) {
            status.addLogMessage("Remove Files command error: " + e.getMessage(), "WARNING");
        }
    }

    public static void removeFilesOrDirectoriesSilently(VolumeStatus status, List<String> rmList) {
        try {
            // Same flow as removeFilesSilently(VolumeStatus, List), but with the command that also
            // removes directories.
            executeCommandLine(GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList), status);
            status.addLogMessage("Removed " + rmList.size() + " temporary files.");
        } catch (Exception e) {
            status.addLogMessage("Remove Files command error: " + e.getMessage(), "WARNING");
        }
    }

    public static String getFullInstanceName(String instanceName) {
        // MSSQLSERVER, matched ignoring case, maps to plain localhost; any other name gives
        // localhost\name, for example localhost\SQL01.
        if ("MSSQLSERVER".equalsIgnoreCase(instanceName)) {
            return "localhost";
        }
        return "localhost" + "\\" + instanceName;
    }

    public static void removeFilesIfAllowed(VdbConfiguration vdbConfiguration, List<String> rmList) {
        // With the no_umount debug option, the files are kept and a WARNING goes to the
        // configuration's status; otherwise removal runs through removeFilesSilently.
        if (umountDisabled(vdbConfiguration)) {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Script deletion is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name()), "WARNING");
        } else {
            Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), rmList);
        }
    }

    public static String createCustomTempDirectoryPath(BaseConfiguration configuration) throws IOException {
        // start from an empty directory
        removeCustomTempDirectoryPath(configuration);
        // Files.createDirectory throws if the parent is missing or the directory still exists, for
        // instance when the deletion above failed and was only logged.
        String customTempDirectoryAbsolutePath = getCustomTempDirectoryAbsolutePath(configuration);
        Path customTempDirectoryPath = Paths.get(customTempDirectoryAbsolutePath);
        Files.createDirectory(customTempDirectoryPath);
        return customTempDirectoryPath.toAbsolutePath().toString();
    }

    public static String createCustomTempDirectoryPath(String id) throws IOException {
        // start from an empty directory
        removeCustomTempDirectoryPath(id);
        // Same sequence as the configuration overload, keyed directly by id.
        String customTempDirectoryAbsolutePath = getCustomTempDirectoryAbsolutePath(id);
        Path customTempDirectoryPath = Paths.get(customTempDirectoryAbsolutePath);
        Files.createDirectory(customTempDirectoryPath);
        return customTempDirectoryPath.toAbsolutePath().toString();
    }

    public static void removeCustomTempDirectoryPath(BaseConfiguration configuration) {
        String customTempDirectoryAbsolutePath = getCustomTempDirectoryAbsolutePath(configuration);
        Path customTempDirectoryPath = Paths.get(customTempDirectoryAbsolutePath);
        if (customTempDirectoryPath.toAbsolutePath().toFile().exists()) {
            try {
                // Deletes recursively; failures are only logged, so the caller carries on.
                FileUtils.deleteDirectory(customTempDirectoryPath.toAbsolutePath().toFile());
            } catch (IOException e) {
                log.error("Failed to delete custom temp directory: " + customTempDirectoryAbsolutePath, e);
            }
        }
    }

    public static void removeCustomTempDirectoryPath(String id) {
        String customTempDirectoryAbsolutePath = getCustomTempDirectoryAbsolutePath(id);
        Path customTempDirectoryPath = Paths.get(customTempDirectoryAbsolutePath);
        if (customTempDirectoryPath.toAbsolutePath().toFile().exists()) {
            try {
                // Deletion failures are logged, not thrown, as in the configuration overload.
                FileUtils.deleteDirectory(customTempDirectoryPath.toAbsolutePath().toFile());
            } catch (IOException e) {
                log.error("Failed to delete custom temp directory: " + customTempDirectoryAbsolutePath, e);
            }
        }
    }

    public static String getCustomTempDirectoryAbsolutePath(BaseConfiguration configuration) {
        return getCustomTempDirectoryAbsolutePath(configuration.getVolumeId());
    }

    public static String getCustomTempDirectoryAbsolutePath(String id) {
        // A jar path of /opt/agent and id v1 gives /opt/agent/v1/ on Unix, ending in a separator;
        // a null id becomes the text "null".
        return ProcessService.pathOfRunningJarFile + File.separator + id + File.separator;
    }

    public static String changeBackAllEscapedCharacters(String scriptFileContent) {
        // Turns the shell sequence '\'' back into a single quote, then \" into a double quote and
        // \$ into $.
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        scriptFileContent = scriptFileContent.replace("\\$", "$");
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        return scriptFileContent;
    }

}
