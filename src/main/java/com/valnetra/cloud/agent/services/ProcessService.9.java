package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.AgentServerValidationRequest;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.OraclePdb;
import com.valnetra.cloud.agent.commons.model.OraclePdbRequest;
import com.valnetra.cloud.agent.commons.model.VdbOracleVariables;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    private final FileSystemService fileSystemService;

    private final ConnectionService connectionService;

    private static List<String> commonExcludedErrorCodesForGi;

    private static List<String> customerExcludedErrorCodesForGi;

    private static List<String> commonExcludedErrorCodesForVdb;

    private static List<String> customerExcludedErrorCodesForVdb;

    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForGi;

    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForVdb;

    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI = new File("./excluded-error-codes-for-cloud-agent-for-gi.properties");

    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB = new File("./excluded-error-codes-for-cloud-agent-for-vdb.properties");


    /**
     * This method is used search only one file with {@code wildcardFilter} in {@code searchPath}
     * @param configuration vdb configuration
     * @param searchPath search directory on remote
     * @param wildcardFilter filter to search files in searchPath e.g. *.pem
     * @return filepath of found file
     * @throws AgentException if more than one file found or zero files found
     */
    public File findOnlyOneFileOnRemote(VdbConfiguration configuration, String searchPath, String wildcardFilter) throws AgentException {
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));

        List<String> files = fileSystemService.remoteFindFiles(configuration, searchPath, wildcardFilter);
        // A null result from the search is treated the same as an empty one.
        if (files == null || files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else if (files.size() > 1) {
            List<String> pathnames = files.stream()
                    .map(File::new)
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
            // The message lists every match with absolute paths, so the ambiguous files can be
            // identified from the log.
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                    wildcardFilter, searchPath, StringUtils.join(pathnames, " ; ")));
        } else {
            File file = new File(files.get(0));
            configuration.getVolumeStatus().addLogMessage("Search " + wildcardFilter + " found exactly one file: " + file.getAbsolutePath());
            return file;
        }
    }

    /**
     * Execute script as user defined in vdbConfiguration with db params by passing them to a script arguments
     *
     * @param vdbConfiguration vdb configuration
     * @param remoteFileAbsolutePath path to an executable script on a remote host
     * @param params script parameters
     * @param failOnError determines whether exit code of the shell command execution should be checked or not
     * @param logs list of logs
     * @return the script output
     */
    public String executeScriptAsUserWithDbParamsOnRemote(VdbConfiguration vdbConfiguration, String remoteFileAbsolutePath, List<String> params, boolean failOnError, List<String> logs) throws AgentException, IOException, JSchException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        VdbOracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
        StringBuilder scriptCommandBuilder = new StringBuilder(remoteFileAbsolutePath);

        if (params != null) {
            for (String param : params) {
                // Each argument is quoted on its own, so values with spaces or shell
                // metacharacters reach the script as exactly one argument.
                scriptCommandBuilder.append(" ").append(quoteShellArgument(param));
            }
        }

        String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithDbParams(
                oracleVariables.getOsUser(),
                oracleVariables.getOracleDstSid(),
                oracleVariables.getOracleHome(),
                oracleVariables.getDbUniqueName(),
                scriptCommandBuilder.toString(),
                null
        );

        String bashCommandOutput = connectionService.execSshCommand(
                vdbConfiguration.getSession(),
                executeAsUserCommand,
                failOnError,
                logs
        );

        if (logs != null) logs.add(Utils.currentTimestampBlock("Script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        return bashCommandOutput;
    }

    /**
     * Execute script using the given session as osUser with db params by passing them as arguments to an executable
     *
     * @param session ssh session to the remote host
     * @param remoteFileAbsolutePath path to an executable script on a remote host
     * @param params script parameters
     * @param osUser os user to be used
     * @param oracleSid db sid
     * @param oracleHome path to oracle home directory
     * @param failOnError determines whether exit code of the shell command execution should be checked or not
     * @param logs list of logs
     * @return the script output
     */
    public String executeScriptAsUserWithDbParamsOnRemote(Session session, String remoteFileAbsolutePath, List<String> params, String osUser, String oracleSid, String oracleHome, boolean failOnError, List<String> logs) throws AgentException, IOException, JSchException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(remoteFileAbsolutePath);

        if (params != null) {
            for (String param : params) {
                // Same quoting rule as the VDB overload; a null params list runs the script with
                // no arguments.
                scriptCommandBuilder.append(" ").append(quoteShellArgument(param));
            }
        }

        String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithDbParams(
                osUser,
                oracleSid,
                oracleHome,
                null,
                scriptCommandBuilder.toString(),
                null
        );

        String bashCommandOutput = connectionService.execSshCommand(
                session,
                executeAsUserCommand,
                failOnError,
                logs
        );

        if (logs != null) logs.add(Utils.currentTimestampBlock("Script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        return bashCommandOutput;
    }

    private static String quoteShellArgument(String param) {
        // Wraps the argument in double quotes and backslash-escapes the four characters bash still
        // interprets inside them: backslash, double quote, dollar and backtick. Example: a$b"c
        // becomes "a\$b\"c". A null argument is passed as the literal text "null" through
        // String.valueOf.
        return "\"" + String.valueOf(param).replaceAll("([\\\\\"$`])", "\\\\$1") + "\"";
    }

    private List<String> getScript10Parameters(VdbConfiguration vdbConfiguration) {
        List<String> script10Parameters = getDefaultScriptParameters(vdbConfiguration);
        AdvancedParam nidTargetParam = getNidTargetParam(vdbConfiguration);
        script10Parameters.add(nidTargetParam.getValue());

        return script10Parameters;
    }

    private String replacePdbSeed(String param) {
        if (param.equals("PDB$SEED")) {
            return "PDB_SEED";
        }
        return param;
    }

    private String selectDatafilesOnlyCommand(VdbConfiguration vdbConfiguration, String scriptFilePath) throws AgentException, IOException, InterruptedException {
        String scriptFileContent = MessageFormat.format(
                "set lin 1234\n" +
                        "set linesize 1234\n" +
                        "set define off;\n" +
                        "SELECT CONCAT(''\\''''{0}''\\'''', name) FROM v\\$datafile;\n",
                "===datafile===");

        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
    }



    private static void readCommonExcludedErrorCodesForGi() {
        // A missing resource makes getResourceAsStream return null, so Properties.load throws and
        // the catch below leaves an empty list.
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("oracle/excluded_error_codes_gi.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);

            // Only the property keys are used as error codes; the values are ignored. Duplicate
            // keys in the file collapse into one entry.
            commonExcludedErrorCodesForGi = properties.keySet()
                    .stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());

        } catch (Exception ex) {
            log.error("Failed to load common excluded error codes properties file", ex);

            // The list becomes empty only if it was never set, so callers always get a non-null
            // list.
            if (Objects.isNull(commonExcludedErrorCodesForGi)) {
                commonExcludedErrorCodesForGi = Collections.emptyList();
            }
        }
    }

    private static void readCommonExcludedErrorCodesForVdb() {
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("oracle/excluded_error_codes_vdb.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);

            commonExcludedErrorCodesForVdb = properties.keySet()
                    .stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());

        } catch (Exception ex) {
            log.error("Failed to load common excluded error codes properties file", ex);

            // The list becomes empty only if it was never set, so callers always get a non-null
            // list.
            if (Objects.isNull(commonExcludedErrorCodesForVdb)) {
                commonExcludedErrorCodesForVdb = Collections.emptyList();
            }
        }
    }

    private static void readCustomerExcludedErrorCodesForGi() {
        LocalDateTime now = LocalDateTime.now();

        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTimeForGi)
                || lastCustomerExcludedErrorCodesRetrievedTimeForGi.plusSeconds(10).isBefore(now)) {

            Properties properties = new Properties();

            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI))) {
                properties.load(reader);

                // The timestamp is set only after a successful load, so a missing or unreadable
                // file is retried on every call instead of being cached for 10 seconds.
                lastCustomerExcludedErrorCodesRetrievedTimeForGi = now;
                customerExcludedErrorCodesForGi = properties.keySet()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());

            } catch (Exception ex) {
                log.error("Failed to load customer excluded error codes properties file", ex);

                // On failure the last good list is kept; it falls back to an empty list only when
                // nothing was ever loaded, so callers never see null.
                if (Objects.isNull(customerExcludedErrorCodesForGi)) {
                    customerExcludedErrorCodesForGi = Collections.emptyList();
                }
            }
        }
    }

    private static void readCustomerExcludedErrorCodesForVdb() {
        LocalDateTime now = LocalDateTime.now();

        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTimeForVdb)
                || lastCustomerExcludedErrorCodesRetrievedTimeForVdb.plusSeconds(10).isBefore(now)) {

            Properties properties = new Properties();

            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB))) {
                properties.load(reader);

                // Set only on success; a failed read is retried on the next call.
                lastCustomerExcludedErrorCodesRetrievedTimeForVdb = now;
                customerExcludedErrorCodesForVdb = properties.keySet()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());

            } catch (Exception ex) {
                log.error("Failed to load customer excluded error codes properties file", ex);

                // Keeps the previously loaded list on failure and guarantees a non-null value.
                if (Objects.isNull(customerExcludedErrorCodesForVdb)) {
                    customerExcludedErrorCodesForVdb = Collections.emptyList();
                }
            }
        }
    }

    /**
     * Create a file on remote server
     *
     * @param vdbConfiguration vdb configuration
     * @param scriptFilePath remote file path to create
     * @param scriptFileContent file contents
     * @return the command output
     */
    public String createSmallFileFileByCommandLineOnRemote(VdbConfiguration vdbConfiguration, String scriptFilePath, String scriptFileContent) throws AgentException, JSchException, IOException {
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
        String osUser = vdbConfiguration.getOracleVariables().getOsUser();
        String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, createFileCommand);

        return connectionService.execSshCommand(vdbConfiguration.getSession(), createFileCommandAsOracleUser, true, vdbConfiguration);
    }

    /**
     * Shutdown Oracle DB
     *
     * @param vdbConfiguration vdb configuration
     */
    public void shutdownOracleDB(VdbConfiguration vdbConfiguration) throws AgentException {
        try {
            String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables().toDatabaseVariables(), "SHUTDOWN IMMEDIATE");

            String output = connectionService.execSshCommand(vdbConfiguration.getSession(), sqlPlusCommand, false, vdbConfiguration);
            // The command runs with failOnError false, so the exit status does not stop it.
            // Success is judged only by Oracle error lines left after the excluded codes are
            // removed.
            List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodesForVdb());

            if (!errors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to stop destination DB. Errors: ''{0}''", StringUtils.join(errors, "; ")));
            }
        } catch (Exception e) {
            // Every failure, including the AgentException thrown just above, is rewrapped here, so
            // callers see this message with the inner one embedded. The original stack trace is
            // not kept.
            throw new AgentException(MessageFormat.format("Failed to execute stop destination DB command. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Restore existed Oracle files by running the restore script on the remote host
     *
     * @param vdbConfiguration vdb configuration
     */
    public void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, JSchException {
        File restoreScriptLocal = null;
        String scriptRemoteFile = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        try {
            // The remote temp directory is resolved by the remote shell, trying TMPDIR, then TEMP,
            // then TMP, and finally /tmp.
            String tempDirectory = connectionService.execSshCommand(vdbConfiguration.getSession(), "echo ${TMPDIR:-${TEMP:-${TMP:-/tmp}}}", true, vdbConfiguration).trim();
            restoreScriptLocal = copyResourceFile("oracle/vdb/restore_oracle_files_copy.sh", customTempDirectoryAbsolutePath, "restore_oracle_files_copy.sh");
            // File.separator is the separator of the local JVM, so this path assumes the agent and
            // the remote host use the same one.
            scriptRemoteFile = tempDirectory + File.separator + "restore_oracle_files_copy.sh";
            connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScriptLocal.getAbsolutePath(), scriptRemoteFile);
            changePermissionsOnRemote(vdbConfiguration, scriptRemoteFile);

            // The backup directory name comes from the last path element of the mount target.
            // Example: target /u02/vdb1 gives ACC_BACKUP_FOR_vdb1.
            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();

            // The argument order here is the order the restore script expects: SID, mount target,
            // Oracle home, backup directory name.
            List<String> scriptParameters = new ArrayList<String>() {{
                add(vdbConfiguration.getOracleVariables().getOracleDstSid());
                add(vdbConfiguration.getMountConfiguration().getTarget());
                add(vdbConfiguration.getOracleVariables().getOracleHome());
                add(backupDirectoryName);
            }};

            vdbConfiguration.getVolumeStatus().addLogMessage("Execute restore existed Oracle files " + restoreScriptLocal.getAbsolutePath());

            // failOnError is false, so a non-zero exit from the script does not throw; its output
            // is only logged.
            String scriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, scriptRemoteFile, scriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

            vdbConfiguration.getVolumeStatus().addLogMessage("Restore existed Oracle files script output: " + scriptOutput);
        } finally {
            if (restoreScriptLocal != null) Utils.removeFileSilently(vdbConfiguration.getVolumeStatus(), restoreScriptLocal.getAbsolutePath());
            if (scriptRemoteFile != null) fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(scriptRemoteFile));
        }
    }

    /**
     * Find processes that open files in target directory and kill them
     *
     * @param configuration VdbConfiguration or GiConfiguration
     */
    public void findAndKillProcessByOpenedFilesOnRemote(BaseConfiguration configuration) throws JSchException, IOException {
        String targetDirectory = configuration.getMountConfiguration().getTarget();

        String processListString = getListsOfProcessesFromOpenFilesOnRemote(targetDirectory, configuration);

        // Splitting an empty string gives one empty element, so this list is never empty. The else
        // branch below is reached only if split returns nothing, and an empty output is sent to
        // kill as a blank pid.
        List<String> processList = Arrays.asList(processListString.split("\\r?\\n"));
        if (!processList.isEmpty()) {
            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}", processList.size(), targetDirectory, StringUtils.join(processList, ", ")));

            for (String pid : processList) {
                configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
                // A failure to kill one process is logged as a warning and the loop moves on to
                // the remaining pids.
                try {
                    String killProcessCommandOutput = killProcessOnRemote(configuration, pid);

                    // An empty kill output is taken as success; any output at all is reported as a
                    // failed kill.
                    if (StringUtils.isBlank(killProcessCommandOutput)) {
                        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Process {0} blocking directory {1} was killed.", pid, targetDirectory));
                    } else {
                        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, killProcessCommandOutput), "WARNING");
                    }
                } catch (Exception e) {
                    configuration.getVolumeStatus().addLogMessage(MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, ExceptionUtils.getMessage(e)), "WARNING");
                }
            }
        } else {
            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("No files are open in directory ''{0}''", targetDirectory));
        }
    }

    /**
     * Find Oracle process for sid and kill it
     *
     * @param vdbConfiguration vdb configuration
     * @param sid Oracle DB sid
     */
    public void findAndKillOracleProcessOnRemote(VdbConfiguration vdbConfiguration, String sid) throws Exception {
        VdbOracleVariables oracleVariables = vdbConfiguration.getOracleVariables();

        long oracleInstancePid = getOracleInstancePidOnRemote(vdbConfiguration, sid);
        // A pid of zero or less means no instance was found for this sid.
        if (oracleInstancePid > 0) {
            // In MessageFormat, {1,number,#} prints the pid without grouping separators. Example:
            // 12345 rather than 12,345.
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Kill Oracle process {1,number,#}  ''{0}''.", sid, oracleInstancePid));
            String killProcessCommandOutput = killProcessOnRemote(vdbConfiguration, String.valueOf(oracleInstancePid));

            if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Cannot kill process. Command output: {0}", killProcessCommandOutput),
                        "WARNING");
            } else {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle process {0,number,#} for DB ''{1}'' was killed as ''{2}'' user.", oracleInstancePid, sid, oracleVariables.getOsUser()));
            }

            // The pid is looked up again to confirm the instance is gone. A process that survives
            // only produces a warning, not an exception.
            if (getOracleInstancePidOnRemote(vdbConfiguration, sid) > 0) {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Kill process command fail to stop Oracle process with PID: {0,number,#}. ''{1}'' DB is still alive.",
                                        oracleInstancePid, sid), "WARNING");
            }
        } else {
            // This message reports the configured destination SID, which may differ from the sid
            // that was searched for.
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle instance for DB ''{0}'' is not found in Oracle processes.", oracleVariables.getOracleDstSid()));
        }
    }

    /**
     * Checks the server by mounting the source on the target, confirming the mount is there, then
     * unmounting. The finally block always re-checks the unmount, removes the directory and closes
     * the session, even when mounting fails.
     */
    public void validateServer(AgentServerValidationRequest request) throws Exception {
        MountConfiguration mountConfiguration = new MountConfiguration()
                .setMountOpt(request.getMountOpt())
                .setSource(request.getSource())
                .setTarget(request.getTarget());
        mountConfiguration.normaliseData();
        // The SSH parameters are decoded in place before the session is opened, so the request
        // object is changed by this call.
        request.getSshParameters().decodeData();
        Session session = connectionService.openSession(request.getSshParameters());
        try {
            fileSystemService.createDirectoryAndMount(mountConfiguration, session, null, false);
            String mountedFilesystemPreCheck = fileSystemService.getMountDetails(mountConfiguration, session, true);
            if (mountedFilesystemPreCheck == null)
                throw new AgentException(MessageFormat.format("An Error during mounting {0} to {1}", request.getSource(), request.getTarget()));
            fileSystemService.unmount(session, mountConfiguration.getTarget(), true);
        } finally {
            fileSystemService.recheckUnmountAndRemoveDirectory(mountConfiguration, session);
            session.disconnect();
        }
    }

    public Set<OraclePdb> getOraclePdbNames(OraclePdbRequest request) {
        log.debug("getOraclePdbNames oraclePdbRequest {}", request);
        Session session = null;

        try {
            GiDatabaseConfiguration giDbConfiguration = new GiDatabaseConfiguration(
                    request.getDbSid(),
                    request.getDbHomeDir(),
                    request.getOsUser()
            );

            session = connectionService.openSession(request.getSshParameters());

            String pdbNamesSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(
                    giDbConfiguration,
                    GenericCommandBuilder.selectOraclePdbNames()
            );

            String pdbNamesSqlPlusOutput = connectionService.execSshCommand(session, pdbNamesSqlPlus, true, new ArrayList<>());
            List<String> sqlErrors = getOracleErrorLines(pdbNamesSqlPlusOutput);

            if (!sqlErrors.isEmpty()) {
                throw new AgentException(
                        MessageFormat.format(
                                "Failed to retrieve Oracle pdb names. Oracle run command ({0}). Oracle errors: {1}",
                                pdbNamesSqlPlus,
                                StringUtils.join(sqlErrors, "; ")
                        )
                );
            }

            List<String> pdbNames = this.getLines(pdbNamesSqlPlusOutput, ".*===pdb_name_key===.*", "===pdb_name_key===");
            // Blank lines are dropped. The TreeSet orders the PDBs by name and drops entries with
            // the same name, since it compares only getPdbName.
            Set<OraclePdb> result = pdbNames.stream().filter(StringUtils::isNotBlank).map(OraclePdb::new).collect(Collectors.toCollection(() -> new TreeSet<OraclePdb>(Comparator.comparing(OraclePdb::getPdbName))));
            log.debug("Found {} pdb names: {}", result.size(), result);

            return result;
        } catch (Exception e) {
            log.error("Error during Golden Image creation occurred", e);
            // Every failure, including Oracle errors, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                session.disconnect();
                log.debug("Session has been disconnected");
            }
        }
    }
}
