package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.GiOracleVariables;
import com.valnetra.cloud.agent.commons.model.VdbDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.google.common.collect.ImmutableMap;
import com.jcraft.jsch.JSchException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;
    public static final String BUILD_VERSION = "buildNumber";
    private final Map<String, String> versionInfo;

    @Value("${server.port}")
    private int connectionPort;

    private static List<String> commonExcludedErrorCodesForGi;
    private static List<String> customerExcludedErrorCodesForGi;
    private static List<String> commonExcludedErrorCodesForVdb;
    private static List<String> customerExcludedErrorCodesForVdb;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForGi;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForVdb;
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI = new File("./excluded-error-codes-for-cloud-agent-for-gi.properties");
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB = new File("./excluded-error-codes-for-cloud-agent-for-vdb.properties");

    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";

    public final static String TEST_FILE_CONTENT_ORIGINAL_TEXT = "Test S3 access from RDS";
    public final int S3_COPY_WAIT_ATTEMPTS = 180;
    public final int S3_COPY_SLEEP_DELAY_SEC = 15;

    private final int S3_TEST_COPY_SLEEP_DELAY_SEC = 1;
    public final static String DATA_MARKER = "===file===";
    public final static String LOGFILE_KEY = "===logfile===";
    public final static String DATAFILE_KEY = "===datafile===";
    public final static String TEMPFILE_KEY = "===tempfile===";
    public final static String BCT_FILENAME_KEY = "===bct_filename_key===";
    public final static String BCT_STATUS_KEY = "===bct_status_key===";
    public final static String DB_UNIQUE_NAME_KEY = "===db_unique_name===";
    public final static String SERVICE_NAME_KEY = "===service_name===";
    public final static String PDB_KEY = "===pdb===";

    public static final String GRID_USERNAME = "grid";
    public static final String ORACLE_INVENTORY_GROUP = "oinstall";

    public final static String DEFAULT_DB_RECOVERY_FILE_DEST_SIZE = "10G";
    private static final String API_VERSION = "apiVersion";
    private static final String ARTIFACT_VERSION = "artifactVersion";
    private static final String DEFAULT_JOB_QUEUE_PROCESSES = "0";
    /**
     * Resolves to the working directory at class load, which is also where the customer
     * excluded-code files are placed.
     */
    public static final String pathOfRunningJarFile = new File("").getAbsolutePath();

    @Autowired
    public ProcessService(FileSystemService fileSystemService, ConnectionService connectionService) {
        this.fileSystemService = fileSystemService;
        this.connectionService = connectionService;
        String artifactVersion = null;
        String buildNumber = null;
        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty("buildNumber");

        } catch (IOException e) {
            log.error("Error during building app version", e);
        }
        // A missing property or read failure falls back to UNDEFINED, so the version map never
        // holds null, which ImmutableMap would reject.
        if (artifactVersion == null) {
            artifactVersion = "UNDEFINED";
        }
        if (buildNumber == null) {
            buildNumber = "UNDEFINED";
        }
        this.versionInfo = ImmutableMap.of(ARTIFACT_VERSION, artifactVersion, BUILD_VERSION, buildNumber);
        // Empty customer files are created at startup so users have a file to edit; a creation
        // failure is only logged and startup continues.
        if (!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI.createNewFile();
            } catch (Exception ex) {
                log.error("Failed to create excluded error codes CSV file for GI", ex);
            }
        }
        if (!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB.createNewFile();
            } catch (Exception ex) {
                log.error("Failed to create excluded error codes CSV file for VDB", ex);
            }
        }
        // The common lists are read once here; customer lists are also re-read on each request for
        // the combined codes.
        readCommonExcludedErrorCodesForGi();
        readCommonExcludedErrorCodesForVdb();
        readCustomerExcludedErrorCodesForGi();
        readCustomerExcludedErrorCodesForVdb();
    }

    public static List<String> getDefaultScriptParameters(final VdbConfiguration vdbConfiguration) {

        // Order is positional for the called scripts: source SID, destination SID, mount target,
        // Oracle home.
        return new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleSrcSid());
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    public static List<String> getEndBackupExcludeCodes() {
        // ORA-01142 is ignored when ending backup mode.
        return Collections.singletonList("ORA-01142");
    }

    /**
     * The customer file is re-read on every call so edits take effect without restarting; a new
     * list is returned, so callers may modify it freely.
     */
    public static List<String> getCopyOfAllExcludedErrorCodesForGi() {
        readCustomerExcludedErrorCodesForGi();
        List<String> allExcludedErrorCodes = new ArrayList<>();
        // Either list may be null or empty if reading failed; common codes come first, then
        // customer codes, and duplicates are kept.
        if (Objects.nonNull(commonExcludedErrorCodesForGi) && !commonExcludedErrorCodesForGi.isEmpty()) {
            allExcludedErrorCodes.addAll(commonExcludedErrorCodesForGi);
        }
        if (Objects.nonNull(customerExcludedErrorCodesForGi) && !customerExcludedErrorCodesForGi.isEmpty()) {
            allExcludedErrorCodes.addAll(customerExcludedErrorCodesForGi);
        }
        return allExcludedErrorCodes;
    }

    /**
     * Same rules as for GI: customer codes are re-read on each call and a fresh combined list is
     * returned.
     */
    public static List<String> getCopyOfAllExcludedErrorCodesForVdb() {
        readCustomerExcludedErrorCodesForVdb();
        List<String> allExcludedErrorCodes = new ArrayList<>();
        if (Objects.nonNull(commonExcludedErrorCodesForVdb) && !commonExcludedErrorCodesForVdb.isEmpty()) {
            allExcludedErrorCodes.addAll(commonExcludedErrorCodesForVdb);
        }
        if (Objects.nonNull(customerExcludedErrorCodesForVdb) && !customerExcludedErrorCodesForVdb.isEmpty()) {
            allExcludedErrorCodes.addAll(customerExcludedErrorCodesForVdb);
        }
        return allExcludedErrorCodes;
    }

    public static List<String> getDefaultBackupScriptParametersForGi(final GiOracleVariables giOracleVariables) {

        return new ArrayList<String>() {{
            add(giOracleVariables.getOracleSid());
            add(giOracleVariables.getOracleBase());
            add(giOracleVariables.getOracleHome());
        }};
    }

    public static List<String> getDefaultBackupScriptParametersForVdb(final VdbDatabaseConfiguration databaseVariables) {

        return new ArrayList<String>() {{
            add(databaseVariables.getOracleSid());
            add(databaseVariables.getOracleHome());
        }};
    }

    private List<String> getSqlplusWrapperScriptParameters(final VdbConfiguration vdbConfiguration, final String scriptFilePath) {

        // The unique name and script path are appended after the four default parameters, so they
        // arrive as the fifth and sixth arguments.
        List<String> sqlplusWrapperScriptParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
        sqlplusWrapperScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        sqlplusWrapperScriptParameters.add(scriptFilePath);
        return sqlplusWrapperScriptParameters;
    }

    public String executeScriptOnLocalhost(GiOracleVariables giOracleVariables, String scriptAbsolutePath, List<String> params,
                                           List<String> logs) throws AgentException, IOException, InterruptedException {
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
        // A null parameter list runs the script with no arguments; parameters are joined with
        // single spaces and are not quoted.
        if (params != null) {
            scriptCommandBuilder.append(" ").append(StringUtils.join(params, " "));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                giOracleVariables.getOracleSid(), giOracleVariables.getOracleBase(),
                giOracleVariables.getOracleHome(), giOracleVariables.getOsUser(), scriptCommandBuilder.toString());
        return Utils.executeBashCommand(executeAsUserCommand, true, logs);
    }

    public Map<String, String> getArtifactVersion() {
        return versionInfo;
    }

    public String getOwnJavaProcessesIdOnLocalhost(BaseConfiguration configuration) throws JSchException, IOException {
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        final String commandOutput = connectionService.execSshCommand(configuration.getSession(), command,
                true, configuration);
        // Blank output means no process listens on the port, which is also an error.
        if (StringUtils.isNotBlank(commandOutput)) {
            // Splitting on an optional carriage return handles output with either line ending.
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
            // Exactly one PID must match the configured server port; several matches raise an
            // error listing them all.
            if (processList.size() == 1) {
                return processList.get(0);
            } else {
                throw new AgentException(MessageFormat.format("Expected only one PID to be found, but found {0}. {1}",
                        processList.isEmpty() ? "none" : processList.size(),
                        processList.isEmpty() ? "" : StringUtils.join(processList, ", ")));
            }
        } else {
            throw new AgentException("No process found. Expect exactly one.");
        }
    }

    public String getListsOfProcessesFromOpenFilesOnRemote(String targetDirectory, BaseConfiguration configuration) throws JSchException, IOException {
        String commandListsOfdProcessesFromOpenFiles = GenericCommandBuilder.buildListsOfdProcessesFromOpenFilesCommand(targetDirectory);
        final String commandOutput = connectionService.execSshCommand(configuration.getSession(),
                commandListsOfdProcessesFromOpenFiles, true, configuration);
        return commandOutput;
    }

    public static List<String> getDefaultBackupScriptParameters(final GiOracleVariables oracleVariables) {

        return new ArrayList<String>() {{
            add(oracleVariables.getOracleSid());
            add(oracleVariables.getOracleBase());
            add(oracleVariables.getOracleHome());
        }};
    }

    /**
     * Execute RMAN job to fill volume with data
     */
    public String executeRman(GiConfiguration giConfiguration, WalletConfiguration walletConfiguration) throws Exception {
        List<String> rmList = new ArrayList<>();
        String osUser = giConfiguration.getDatabaseConfiguration().getOsUser();
        String targetPath = giConfiguration.getMountConfiguration().getTarget();
        String logsPath = MessageFormat.format("{0}/logs", targetPath);
        String dbPath = MessageFormat.format("{0}/DB", targetPath);
        String walletDirectory = MessageFormat.format("{0}/wallet", targetPath);
        String scriptRemoteFile = giConfiguration.getMountConfiguration().getTarget() + File.separator + "dump_script.sh";
        try {
            createDirectoryAsUser(giConfiguration, logsPath, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + logsPath + " directory"));

            createDirectoryAsUser(giConfiguration, dbPath, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dbPath + " directory"));

            createDirectoryAsUser(giConfiguration, walletDirectory, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + walletDirectory + " directory"));

            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            File scriptLocalFile = copyResourceFile("oracle/rman/dump_script.sh", tempDirectoryPath, "dump_script.sh");
            connectionService.execScpCommand(giConfiguration.getSession(), scriptLocalFile.getAbsolutePath(), scriptRemoteFile);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Reset " +
                    targetPath + " directory permissions completed successfully."));
            // Permissions are reset after the script is copied so the uploaded file is covered;
            // the log line above is written before this step actually runs.
            changePermissionsOnRemote(giConfiguration, targetPath);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("File " +
                    scriptLocalFile.getAbsolutePath() + " created as executable."));
            // The local copy is registered for removal only after it has been used; the finally
            // block removes it and the remote script whether or not the dump succeeds.
            rmList.add(scriptLocalFile.getAbsolutePath());
            return executeRmanDumpScript(giConfiguration, walletConfiguration);
        } finally {
            Utils.removeFilesSilently(rmList, giConfiguration.getVolumeStatus());
            fileSystemService.removeRemoteFilesSilently(giConfiguration, Collections.singletonList(scriptRemoteFile));
        }
    }

    public WalletConfiguration getWalletConfiguration(GiConfiguration giConfiguration) throws Exception {
        log.debug("getWalletConfiguration");
        // WALLET_ROOT takes precedence over sqlnet.ora; null is returned when neither source
        // yields a non-blank path.
        String walletPathBasedOnWalletRoot = getWalletPathBasedOnWalletRoot(giConfiguration);
        if (StringUtils.isNotBlank(walletPathBasedOnWalletRoot)) {
            log.debug("Found wallet path {} based on WALLET_ROOT", walletPathBasedOnWalletRoot);
            return new WalletConfiguration(walletPathBasedOnWalletRoot, WalletConfiguration.WalletSource.WALLET_ROOT);
        }
        String walletPathBasedOnSqlNewOraFile = getWalletPathBasedOnSqlnetOraFile(giConfiguration);
        if (StringUtils.isNotBlank(walletPathBasedOnSqlNewOraFile)) {
            log.debug("Found wallet path {} based on SQLNETORAFILE", walletPathBasedOnSqlNewOraFile);
            return new WalletConfiguration(walletPathBasedOnSqlNewOraFile, WalletConfiguration.WalletSource.SQLNET);
        }
        return null;
    }

    private String getWalletPathBasedOnWalletRoot(GiConfiguration giConfiguration) throws JSchException, IOException {
        String walletPath = null;
        String walletRootSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(giConfiguration.getDatabaseConfiguration(),
                GenericCommandBuilder.selectWalletRootCommand());
        String walletRootSqlPlusOutput = connectionService.execSshCommand(giConfiguration.getSession(),
                walletRootSqlPlus, true, giConfiguration);
        List<String> sqlErrors = getOracleErrorLines(walletRootSqlPlusOutput);
        // Oracle errors here are only logged; the lookup still proceeds and simply finds no value,
        // so the sqlnet.ora fallback can run.
        if (!sqlErrors.isEmpty()) {
            log.error(MessageFormat.format("Failed to execute select WALLER_ROOT script. Oracle run command ({0}). Oracle Script file errors: {1}",
                    walletRootSqlPlus, StringUtils.join(sqlErrors, "; ")));
        }
        List<String> values = getWalletRootLines(walletRootSqlPlusOutput);
        // Zero or several marker lines are both treated as no data, leaving the path null.
        if (values.size() != 1) {
            log.debug("Select WALLET_ROOT script return no data");
        } else {
            walletPath = values.get(0);
        }
        log.debug("Wallet path based on WALLET_ROOT is {}", walletPath);
        return walletPath;
    }

    private String getWalletPathBasedOnSqlnetOraFile(GiConfiguration giConfiguration) throws Exception {
        log.debug("getWalletPathBasedOnSqlnetOraFile");
        String walletLocationFromSqlnetOraCommand = GenericCommandBuilder.getWalletLocationFromSqlnetOraFileContent();
        //execute as oracle
        String walletLocationFromSqlNetOraCommandAsOracleUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                giConfiguration.getDatabaseConfiguration().toDatabaseVariables(), walletLocationFromSqlnetOraCommand);
        String commandOutput = connectionService.execSshCommand(giConfiguration.getSession(),
                walletLocationFromSqlNetOraCommandAsOracleUser, false, giConfiguration);
        String walletLocation = null;
        // Only output that begins with ENCRYPTION_WALLET_LOCATION and contains exactly one
        // DIRECTORY= is parsed; anything else yields null.
        if (StringUtils.isNotBlank(commandOutput) && commandOutput.startsWith("ENCRYPTION_WALLET_LOCATION")) {
            // A split with more or fewer than two parts means zero or several DIRECTORY= entries,
            // and the location is left null.
            String[] splitLineContent = commandOutput.split("DIRECTORY=");
            if (splitLineContent.length == 2) {
                walletLocation = splitLineContent[1].replace(")", "");
                String dbUniqueName = getDbUniqueName(giConfiguration);
                Path walletPath = Paths.get(walletLocation);
                int directoriesCount = walletPath.getNameCount();
                // Only paths with at least two name elements are rewritten; a single-element
                // location is returned as parsed, with closing parentheses stripped.
                if (directoriesCount >= 2) {

                    // subpath drops the root, so the leading slash is added back below; the last
                    // directory is replaced by the database unique name. For example a location of
                    // /u01/wallet/ORCL with unique name ORCL_A becomes /u01/wallet/ORCL_A.
                    Path pathWithoutLastDir = walletPath.subpath(0, directoriesCount - 1);
                    walletLocation = "/" + pathWithoutLastDir + "/" + dbUniqueName;
                }
            }
        }
        return walletLocation;
    }

    /**
     * @return db unique name
     * @throws AgentException if failed to create file with dbUniqueName query,
     *                        or failed to get DB_UNIQUE_NAME not one return row
     */
    public String getDbUniqueName(GiConfiguration giConfiguration) throws AgentException, IOException, JSchException {
        List<String> rmList = new ArrayList<>();
        try {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            // A random eight-character name keeps concurrent lookups from overwriting each other's
            // script file.
            String dbUniqueNameScriptPath = MessageFormat.format("{0}/{1}.acc", FileUtils.getTempDirectoryPath(), Utils.generateRandomId(8));
            String dbUniqueNameScriptContent = GenericCommandBuilder.selectDbUniqueNameCommand();
            createFileAsUser(giConfiguration, dbUniqueNameScriptPath, dbUniqueNameScriptContent, false);
            String dbUniqueNameScriptSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(giConfiguration.getDatabaseConfiguration(),
                    "@" + dbUniqueNameScriptPath);
            // The script path is queued for removal only after it was created, so the finally
            // block never tries to delete a file that was not written.
            rmList.add(dbUniqueNameScriptPath);
            String dbUniqueNameScriptOutput = connectionService.execSshCommand(giConfiguration.getSession(),
                    dbUniqueNameScriptSqlPlus, true, giConfiguration);
            giConfiguration.getVolumeStatus().addLogMessage(
                    "Select DB Unique Name script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())));
            List<String> scriptErrors = getOracleErrorLines(dbUniqueNameScriptOutput);
            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to execute select DB Unique Name script. Oracle run command ({0}). Oracle Script file ({1}). Oracle Script file errors: {2}",
                        dbUniqueNameScriptSqlPlus, dbUniqueNameScriptContent, StringUtils.join(scriptErrors, "; ")));
            }
            List<String> values = getDbUniqueNameLines(dbUniqueNameScriptOutput);
            // Anything other than exactly one marker line is an error, including several rows.
            if (values.size() != 1) {
                throw new AgentException(MessageFormat.format("Select DB Unique Name script return no data. " +
                                "Oracle run command ({0}). Oracle Script file ({1}). Oracle Script file errors: {2}",
                        dbUniqueNameScriptSqlPlus, dbUniqueNameScriptContent, StringUtils.join(values, "; ")));
            }
            return values.get(0);
        } finally {
            Utils.removeFilesSilently(rmList, giConfiguration.getVolumeStatus());
        }
    }

    public void createFileAsUser(GiConfiguration giConfiguration, String filePath,
                                 String content, boolean asRoot) throws AgentException, IOException, JSchException {
        String createFileOutputAsOracleOutput = createFileByCommandLine(giConfiguration, filePath, content, asRoot);

        // Any output from the create command, even a warning, is treated as failure.
        if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''",
                    filePath, createFileOutputAsOracleOutput));
        }
    }

    private String createFileByCommandLine(VdbConfiguration vdbConfiguration, String scriptFilePath,
                                           String scriptFileContent)
            throws AgentException, IOException {
        String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);

        String commandOutput = Utils.executeCommandLine(createFileCommand, vdbConfiguration.getVolumeStatus());
        // The same replacements run twice in this order, so one extra level of escaping is undone;
        // for example a backslash-dollar produced by a double-escaped dollar becomes a plain
        // dollar on the second pass. Reordering or removing the repeats changes which escapes
        // survive into the written file.
        scriptFileContent = scriptFileContent.replace("\'\\\'\'", "\'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        scriptFileContent = scriptFileContent.replace("\\$", "$");
        scriptFileContent = scriptFileContent.replace("\'\\\'\'", "\'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");

        vdbConfiguration.getVolumeStatus().addLogMessage("Writing to file " + scriptFilePath + " the contents of :\n" + scriptFileContent);
        Files.write(Paths.get(scriptFilePath), scriptFileContent.getBytes());
        vdbConfiguration.getVolumeStatus().addLogMessage("Finished writing to file " + scriptFilePath);
        return commandOutput;
    }

    private String createFileByCommandLine(GiConfiguration giConfiguration, String scriptFilePath,
                                           String scriptFileContent, boolean asRoot)
            throws AgentException, IOException, JSchException {
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
        // When asRoot is true the command runs as the SSH session user directly, not wrapped for
        // the database OS user.
        String createFileCommandAsUser = asRoot ? createFileCommand :
                GenericCommandBuilder.buildBashExecuteAsUser(
                        giConfiguration.getDatabaseConfiguration().getOsUser(), createFileCommand);
        return connectionService.execSshCommand(giConfiguration.getSession(),
                createFileCommandAsUser, true, giConfiguration);
    }

    public List<String> getDbUniqueNameLines(String output) {
        return getLines(output, ".*" + ProcessService.DB_UNIQUE_NAME_KEY + ".*", ProcessService.DB_UNIQUE_NAME_KEY);
    }

    public List<String> getWalletRootLines(String output) {
        return getLines(output, ".*===wallet_root===.*", "===wallet_root===");
    }

    public List<String> getWalletStatusLines(String output) {
        return getLines(output, ".*===wallet_status===.*", "===wallet_status===");
    }

    public List<String> getDbSizeLines(String output) {
        return getLines(output, ".*===db_size===.*", "===db_size===");
    }

    public List<String> getMountLines(String output) {
        return getLines(output, ".*===mnt===.*", "===mnt===");
    }

}
