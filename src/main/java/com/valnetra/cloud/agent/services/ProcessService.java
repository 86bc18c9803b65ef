/*
 * Runs this agent's database work on target hosts. It copies bundled shell and SQL scripts to a
 * host over SSH and SCP, runs them as the database OS user, and scans their output for RMAN-,
 * ORA-, Linux-x86_64 and other error lines. Two long sequences, rmanRecoveryAndStartDB and
 * renameRmanLiveDatabaseFilesAndStartDB, bring up a cloned Oracle database step by step: they
 * rewrite its pfile, rename files, restore the wallet and set the service name, and they check for
 * a requested force stop between most steps. Error lines are filtered through lists of tolerated
 * codes held in static fields that every instance shares. The common lists come from class path
 * properties; the customer lists come from two files in the working directory and are re-read at
 * most every ten seconds. Staged local and remote files are tracked in lists and removed after
 * success, after failure and after cancellation.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.AgentServerValidationRequest;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.DatabaseType;
import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.GiOracleVariables;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.OraclePdb;
import com.valnetra.cloud.agent.commons.model.OraclePdbRequest;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.StringParameters;
import com.valnetra.cloud.agent.commons.model.VdbDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.VdbOracleVariables;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.VolumeType;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.google.common.collect.ImmutableMap;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A single Spring-managed bean. Its constructor is also what first fills the static exclusion
 * lists, so those lists are empty until an instance has been created.
 */
@Service
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    /**
     * fileSystemService searches, deletes and mounts remote paths. connectionService runs the SSH
     * commands and SCP copies that nearly every method here relies on.
     */
    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;
    public static final String BUILD_VERSION = "buildNumber";
    /**
     * An immutable map of exactly two entries, artifact version and build number. Each entry is
     * 'UNDEFINED' when the build property could not be read. getArtifactVersion returns this same
     * map object.
     */
    private final Map<String, String> versionInfo;

    /**
     * The TCP port this agent listens on. Both PID lookups search for the process owning this
     * port.
     */
    @Value("${server.port}")
    private int connectionPort;

    /**
     * The common lists are loaded from class path resources on every construction. The customer
     * lists are loaded from working-directory files and refreshed lazily. All four are static, so
     * every instance and thread reads the same list objects, and callers always receive copies of
     * them.
     */
    private static List<String> commonExcludedErrorCodesForGi;
    private static List<String> customerExcludedErrorCodesForGi;
    private static List<String> commonExcludedErrorCodesForVdb;
    private static List<String> customerExcludedErrorCodesForVdb;
    /**
     * Time of the last successful customer-file read. It is null until the first success, which
     * forces a read on the next request for codes.
     */
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForGi;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTimeForVdb;
    /**
     * These are relative paths, so they resolve against the JVM working directory at class load.
     * The constructor creates each one empty when it is missing, so that the later FileReader
     * calls find a file.
     */
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI = new File("./excluded-error-codes-for-cloud-agent-for-gi.properties");
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB = new File("./excluded-error-codes-for-cloud-agent-for-vdb.properties");

    /**
     * An Oracle instance's PMON background process is named ora_pmon_<SID>.
     * getOracleInstancePidOnRemote joins this prefix and a SID and compares the result, ignoring
     * case, with the first column of each process line.
     */
    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";

    public final static String TEST_FILE_CONTENT_ORIGINAL_TEXT = "Test S3 access from RDS";
    public final int S3_COPY_WAIT_ATTEMPTS = 180;
    public final int S3_COPY_SLEEP_DELAY_SEC = 15;

    private final int S3_TEST_COPY_SLEEP_DELAY_SEC = 1;
    /**
     * Output markers. The generated SQL prefixes each selected value with one of these tokens, and
     * getLines keeps the marked lines and strips the token. For example, the line
     * ===datafile===/u02/oradata/ORCL/users01.dbf yields /u02/oradata/ORCL/users01.dbf.
     */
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
    /**
     * The preferred group when choosing a group for the Oracle OS user. getFirstGroupForUser
     * compares it ignoring case.
     */
    public static final String ORACLE_INVENTORY_GROUP = "oinstall";

    /**
     * Appended to the pfile when it has no db_recovery_file_dest_size line, or when the existing
     * line fails isValidDbRecoveryFileDestSize.
     */
    public final static String DEFAULT_DB_RECOVERY_FILE_DEST_SIZE = "10G";
    private static final String API_VERSION = "apiVersion";
    private static final String ARTIFACT_VERSION = "artifactVersion";
    /**
     * Written as job_queue_processes when no advanced parameter sets it, or when the supplied
     * value is not an integer from 0 to 100.
     */
    private static final String DEFAULT_JOB_QUEUE_PROCESSES = "0";
    /**
     * new File("") resolves to the working directory, so this holds that directory's absolute
     * path, fixed once when the class loads.
     */
    public static final String pathOfRunningJarFile = new File("").getAbsolutePath();

    /**
     * Reads the two build properties, falling back to 'UNDEFINED' for each one that is missing or
     * was never read. It then makes sure both customer exclusion files exist and loads all four
     * exclusion lists. If a file cannot be created, that is only logged; the following customer
     * read then fails and leaves an empty list.
     */
    @Autowired
    public ProcessService(FileSystemService fileSystemService, ConnectionService connectionService) {
        this.fileSystemService = fileSystemService;
        this.connectionService = connectionService;
        String artifactVersion = null;
        String buildNumber = null;
        // An IOException on the first read also skips the second read, so both values fall back to
        // UNDEFINED. An exception on the second read keeps the artifact version that was already
        // read.
        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty("buildNumber");

        } catch (IOException e) {
            log.error("Error during building app version", e);
        }
        if (artifactVersion == null) {
            artifactVersion = "UNDEFINED";
        }
        if (buildNumber == null) {
            buildNumber = "UNDEFINED";
        }
        // The two null checks above are required, because ImmutableMap.of rejects null values with
        // an exception.
        this.versionInfo = ImmutableMap.of(ARTIFACT_VERSION, artifactVersion, BUILD_VERSION, buildNumber);
        // A newly created empty file loads as an empty Properties object, which means an empty
        // customer list.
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
        // The common lists load here once per construction. The customer reads also record their
        // timestamps, which starts the ten-second refresh window.
        readCommonExcludedErrorCodesForGi();
        readCommonExcludedErrorCodesForVdb();
        readCustomerExcludedErrorCodesForGi();
        readCustomerExcludedErrorCodesForVdb();
    }

    /**
     * Returns a new mutable list of source SID, destination SID, mount target and Oracle home, in
     * that positional order. Callers append step-specific arguments after these four. The
     * double-brace form creates an anonymous ArrayList subclass, so each call yields a separate
     * list that callers may extend freely.
     */
    public static List<String> getDefaultScriptParameters(final VdbConfiguration vdbConfiguration) {

        return new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleSrcSid());
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    /**
     * The returned list is immutable. Callers add it into their own copy with addAll rather than
     * changing it.
     */
    public static List<String> getEndBackupExcludeCodes() {
        return Collections.singletonList("ORA-01142");
    }

    /**
     * Refreshes the customer list if its ten-second window has passed, then builds a new list with
     * the common codes first and the customer codes after. Duplicates are kept. Because the list
     * is new on every call, a step can add its own tolerated codes without touching the shared
     * static lists or other steps' lists.
     */
    public static List<String> getCopyOfAllExcludedErrorCodesForGi() {
        readCustomerExcludedErrorCodesForGi();
        List<String> allExcludedErrorCodes = new ArrayList<>();
        if (Objects.nonNull(commonExcludedErrorCodesForGi) && !commonExcludedErrorCodesForGi.isEmpty()) {
            allExcludedErrorCodes.addAll(commonExcludedErrorCodesForGi);
        }
        if (Objects.nonNull(customerExcludedErrorCodesForGi) && !customerExcludedErrorCodesForGi.isEmpty()) {
            allExcludedErrorCodes.addAll(customerExcludedErrorCodesForGi);
        }
        return allExcludedErrorCodes;
    }

    /**
     * Same as the GI variant, but it refreshes and merges the VDB lists and reads the VDB customer
     * file.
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

    /**
     * Returns SID, Oracle base and Oracle home, in that order, as a new mutable list.
     */
    public static List<String> getDefaultBackupScriptParametersForGi(final GiOracleVariables giOracleVariables) {

        return new ArrayList<String>() {{
            add(giOracleVariables.getOracleSid());
            add(giOracleVariables.getOracleBase());
            add(giOracleVariables.getOracleHome());
        }};
    }

    /**
     * Returns SID and Oracle home only; no Oracle base is passed in this variant.
     */
    public static List<String> getDefaultBackupScriptParametersForVdb(final VdbDatabaseConfiguration databaseVariables) {

        return new ArrayList<String>() {{
            add(databaseVariables.getOracleSid());
            add(databaseVariables.getOracleHome());
        }};
    }

    /**
     * Produces the six positional arguments sqlplus_wrapper.sh receives: the four defaults, then
     * db unique name, then the remote path of the SQL script to run.
     */
    private List<String> getSqlplusWrapperScriptParameters(final VdbConfiguration vdbConfiguration, final String scriptFilePath) {

        List<String> sqlplusWrapperScriptParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
        sqlplusWrapperScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        sqlplusWrapperScriptParameters.add(scriptFilePath);
        return sqlplusWrapperScriptParameters;
    }

    /**
     * Runs on the agent host itself rather than over SSH. The parameters are appended as is,
     * separated by single spaces and without quoting, and the whole command is wrapped to run as
     * the Oracle OS user with SID, base and home set. A null parameter list runs only the script
     * path.
     */
    public String executeScriptOnLocalhost(GiOracleVariables giOracleVariables, String scriptAbsolutePath, List<String> params,
                                           List<String> logs) throws AgentException, IOException, InterruptedException {
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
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

    /**
     * Runs the port lookup through the configuration's SSH session. The output is split on line
     * breaks and must be exactly one line. Two lines such as 123 and 456 raise 'found 2. 123,
     * 456', and blank output raises 'No process found'.
     */
    public String getOwnJavaProcessesIdOnLocalhost(BaseConfiguration configuration) throws JSchException, IOException {
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        final String commandOutput = connectionService.execSshCommand(configuration.getSession(), command,
                true, configuration);
        if (StringUtils.isNotBlank(commandOutput)) {
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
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

    /**
     * Returns the raw output of the open-files listing for targetDirectory.
     * findAndKillProcessByOpenedFilesOnRemote splits it into one PID per line.
     */
    public String getListsOfProcessesFromOpenFilesOnRemote(String targetDirectory, BaseConfiguration configuration) throws JSchException, IOException {
        String listProcessesFromOpenFilesCommand = GenericCommandBuilder.buildListsOfProcessesFromOpenFilesCommand(targetDirectory);
        return connectionService.execSshCommand(configuration.getSession(),
                listProcessesFromOpenFilesCommand, true, configuration);
    }

    /**
     * The same three values, in the same order, as getDefaultBackupScriptParametersForGi.
     */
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
        // Creates the logs, DB and wallet directories under the mount target as the database OS
        // user. It then stages dump_script.sh from the class path into the agent's temp directory,
        // copies it to the target, opens permissions on the target and runs the dump. The local
        // copy is registered in rmList before the SCP, so it is removed even if the copy fails.
        List<String> rmList = new ArrayList<>();
        String osUser = giConfiguration.getDatabaseConfiguration().getOsUser();
        String targetPath = giConfiguration.getMountConfiguration().getTarget();
        // Example: mount target /mnt/gi1 gives /mnt/gi1/logs, /mnt/gi1/DB and /mnt/gi1/wallet.
        // executeRmanDumpScript later reads gi_backup.log from the logs directory.
        String logsPath = MessageFormat.format("{0}/logs", targetPath);
        String dbPath = MessageFormat.format("{0}/DB", targetPath);
        String walletDirectory = MessageFormat.format("{0}/wallet", targetPath);
        // The remote script path is computed before the try, so the finally block can pass it for
        // removal even when staging fails early.
        String scriptRemoteFile = giConfiguration.getMountConfiguration().getTarget() + File.separator + "dump_script.sh";
        try {
            // createDirectoryAsUser turns any failure into an AgentException, which stops the
            // method before any script is staged.
            createDirectoryAsUser(giConfiguration, logsPath, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + logsPath + " directory"));

            createDirectoryAsUser(giConfiguration, dbPath, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + dbPath + " directory"));

            createDirectoryAsUser(giConfiguration, walletDirectory, osUser);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Created " + walletDirectory + " directory"));

            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            File scriptLocalFile = copyResourceFile("oracle/rman/dump_script.sh", tempDirectoryPath, "dump_script.sh");
            rmList.add(scriptLocalFile.getAbsolutePath());
            connectionService.execScpCommand(giConfiguration.getSession(), scriptLocalFile.getAbsolutePath(), scriptRemoteFile);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("Reset " +
                    targetPath + " directory permissions completed successfully."));
            // Sets mode 777 on the target path. changePermissionsOnRemote only logs a failure, so
            // the dump still runs afterwards.
            changePermissionsOnRemote(giConfiguration, targetPath);
            giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("File " +
                    scriptLocalFile.getAbsolutePath() + " created as executable."));
            // The finally block removes the local copy and the remote script whether or not the
            // dump succeeds.
            return executeRmanDumpScript(giConfiguration, walletConfiguration);
        } finally {
            Utils.removeFilesSilently(rmList, giConfiguration.getVolumeStatus());
            fileSystemService.removeRemoteFilesSilently(giConfiguration, Collections.singletonList(scriptRemoteFile));
        }
    }

    /**
     * WALLET_ROOT takes precedence over sqlnet.ora: the sqlnet lookup runs only when the
     * WALLET_ROOT query yields no single value. Returns null when neither source gives a path, and
     * callers treat null as no wallet.
     */
    public WalletConfiguration getWalletConfiguration(GiConfiguration giConfiguration) throws Exception {
        log.debug("getWalletConfiguration");
        String walletPathBasedOnWalletRoot = getWalletPathBasedOnWalletRoot(giConfiguration);
        if (StringUtils.isNotBlank(walletPathBasedOnWalletRoot)) {
            log.debug("Found wallet path {} based on WALLET_ROOT", walletPathBasedOnWalletRoot);
            return new WalletConfiguration(walletPathBasedOnWalletRoot, WalletConfiguration.WalletSource.WALLET_ROOT);
        }
        String walletPathBasedOnSqlnetOraFile = getWalletPathBasedOnSqlnetOraFile(giConfiguration);
        if (StringUtils.isNotBlank(walletPathBasedOnSqlnetOraFile)) {
            log.debug("Found wallet path {} based on SQLNETORAFILE", walletPathBasedOnSqlnetOraFile);
            return new WalletConfiguration(walletPathBasedOnSqlnetOraFile, WalletConfiguration.WalletSource.SQLNET);
        }
        return null;
    }

    /**
     * SQL errors from the WALLET_ROOT query are only logged, never thrown. The path is used only
     * when exactly one ===wallet_root=== line appears; otherwise the method returns null.
     */
    private String getWalletPathBasedOnWalletRoot(GiConfiguration giConfiguration) throws JSchException, IOException {
        String walletPath = null;
        String walletRootSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(giConfiguration.getDatabaseConfiguration(),
                GenericCommandBuilder.selectWalletRootCommand());
        String walletRootSqlPlusOutput = connectionService.execSshCommand(giConfiguration.getSession(),
                walletRootSqlPlus, true, giConfiguration);
        List<String> sqlErrors = getOracleErrorLines(walletRootSqlPlusOutput);
        if (!sqlErrors.isEmpty()) {
            log.error(MessageFormat.format("Failed to execute select WALLER_ROOT script. Oracle run command ({0}). Oracle Script file errors: {1}",
                    walletRootSqlPlus, StringUtils.join(sqlErrors, "; ")));
        }
        List<String> values = getWalletRootLines(walletRootSqlPlusOutput);
        if (values.size() != 1) {
            log.debug("Select WALLET_ROOT script return no data");
        } else {
            walletPath = values.get(0);
        }
        log.debug("Wallet path based on WALLET_ROOT is {}", walletPath);
        return walletPath;
    }

    /**
     * Reads the wallet location from sqlnet.ora as the Oracle user and replaces its last directory
     * with this database's unique name. Example: output
     * ENCRYPTION_WALLET_LOCATION=(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=/u01/wallet/ORCL)))
     * splits into two parts on DIRECTORY=. Removing every ')' gives /u01/wallet/ORCL, which has
     * three name elements and becomes /u01/wallet/<db unique name>. Output with another start, or
     * without a single DIRECTORY= split, returns null.
     */
    private String getWalletPathBasedOnSqlnetOraFile(GiConfiguration giConfiguration) throws Exception {
        log.debug("getWalletPathBasedOnSqlnetOraFile");
        String walletLocationFromSqlnetOraCommand = GenericCommandBuilder.getWalletLocationFromSqlnetOraFileContent();
        //execute as oracle
        String walletLocationFromSqlNetOraCommandAsOracleUser = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(
                giConfiguration.getDatabaseConfiguration().toDatabaseVariables(), walletLocationFromSqlnetOraCommand);
        String commandOutput = connectionService.execSshCommand(giConfiguration.getSession(),
                walletLocationFromSqlNetOraCommandAsOracleUser, false, giConfiguration);
        String walletLocation = null;
        if (StringUtils.isNotBlank(commandOutput) && commandOutput.startsWith("ENCRYPTION_WALLET_LOCATION")) {
            String[] splitLineContent = commandOutput.split("DIRECTORY=");
            if (splitLineContent.length == 2) {
                walletLocation = splitLineContent[1].replace(")", "");
                String dbUniqueName = getDbUniqueName(giConfiguration);
                Path walletPath = Paths.get(walletLocation);
                // Path.subpath drops the root, which is why a leading '/' is added back. A
                // one-element path such as /wallet is returned unchanged apart from losing its ')'
                // characters.
                int directoriesCount = walletPath.getNameCount();
                if (directoriesCount >= 2) {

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
        // Writes the query to a randomly named .acc file through the SSH session as the database
        // OS user, then runs it with sqlplus '@file'. Any ORA- line fails the call before the
        // values are counted. Zero or several ===db_unique_name=== lines also fail it. The finally
        // block passes the recorded path to Utils.removeFilesSilently.
        List<String> rmList = new ArrayList<>();
        try {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            // Eight random characters give each call its own script name inside the temp directory
            // path.
            String dbUniqueNameScriptPath = MessageFormat.format("{0}/{1}.acc", FileUtils.getTempDirectoryPath(), Utils.generateRandomId(8));
            String dbUniqueNameScriptContent = GenericCommandBuilder.selectDbUniqueNameCommand();
            createFileAsUser(giConfiguration, dbUniqueNameScriptPath, dbUniqueNameScriptContent, false);
            String dbUniqueNameScriptSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(giConfiguration.getDatabaseConfiguration(),
                    "@" + dbUniqueNameScriptPath);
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

    /**
     * Creates the file through the SSH session. It runs as the database OS user unless asRoot is
     * true, in which case the command runs as the session's own user. Any output at all counts as
     * failure and becomes an AgentException that quotes it.
     */
    public void createFileAsUser(GiConfiguration giConfiguration, String filePath,
                                 String content, boolean asRoot) throws AgentException, IOException, JSchException {
        String createFileOutput = createFileByCommandLine(giConfiguration, filePath, content, asRoot);

        if (StringUtils.isNotEmpty(createFileOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''",
                    filePath, createFileOutput));
        }
    }

    /**
     * Creates the file on the agent host, not over SSH. An empty-file command runs locally, then
     * the content is written with Files.write in the platform default charset. Before writing,
     * shell escapes from the MessageFormat templates are undone: '\'' becomes ', \" becomes " and
     * \$ becomes $. Example: CONCAT('\''===datafile==='\'', name) FROM v\$datafile is written as
     * CONCAT('===datafile===', name) FROM v$datafile. The method returns the output of the
     * empty-file command.
     */
    private String createFileByCommandLine(VdbConfiguration vdbConfiguration, String scriptFilePath,
                                           String scriptFileContent)
            throws AgentException, IOException {
        String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);

        String commandOutput = Utils.executeCommandLine(createFileCommand, vdbConfiguration.getVolumeStatus());
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");
        scriptFileContent = scriptFileContent.replace("\\$", "$");
        scriptFileContent = scriptFileContent.replace("'\\''", "'");
        scriptFileContent = scriptFileContent.replace("\\\"", "\"");

        vdbConfiguration.getVolumeStatus().addLogMessage("Writing to file " + scriptFilePath + " the contents of :\n" + scriptFileContent);
        Files.write(Paths.get(scriptFilePath), scriptFileContent.getBytes());
        vdbConfiguration.getVolumeStatus().addLogMessage("Finished writing to file " + scriptFilePath);
        return commandOutput;
    }

    /**
     * Builds a single command that writes the content to the path, wraps it as the database OS
     * user unless asRoot is true, and runs it over SSH. The output is returned for
     * createFileAsUser to judge.
     */
    private String createFileByCommandLine(GiConfiguration giConfiguration, String scriptFilePath,
                                           String scriptFileContent, boolean asRoot)
            throws AgentException, IOException, JSchException {
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
        String createFileCommandAsUser = asRoot ? createFileCommand :
                GenericCommandBuilder.buildBashExecuteAsUser(
                        giConfiguration.getDatabaseConfiguration().getOsUser(), createFileCommand);
        return connectionService.execSshCommand(giConfiguration.getSession(),
                createFileCommandAsUser, true, giConfiguration);
    }

    /**
     * Each getter below keeps only the lines containing its marker and strips the marker, leaving
     * the selected value. For example, ===db_unique_name===VDB1 gives VDB1, and a list with more
     * than one entry means the query returned several rows.
     */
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

    /**
     * Runs the dump script as the database OS user, then decides success from the RMAN log that
     * the run leaves under <target>/logs, not from the command output. Error lines are RMAN-, ORA-
     * or Linux-x86_64 lines that contain no GI exclusion code. Any remaining line sets the volume
     * status to ERROR, records the whole log file and throws.
     */
    public String executeRmanDumpScript(GiConfiguration giConfiguration, WalletConfiguration walletConfiguration) throws AgentException, IOException, JSchException {
        String rmanScriptRunCommand = GenericCommandBuilder.buildRmanScriptRunCommand(giConfiguration, "dump_script.sh", walletConfiguration);
        String rmanExecuteAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(giConfiguration.getDatabaseConfiguration().getOsUser(), rmanScriptRunCommand);
        // The exclusion list is fetched once, before the run, so edits to the customer file during
        // a long dump do not change this check.
        List<String> excludeErrorCodes = getCopyOfAllExcludedErrorCodesForGi();

        connectionService.execSshCommand(giConfiguration.getSession(), rmanExecuteAsUserCommand, true, giConfiguration);

        String rmanRemoteLogPath = MessageFormat.format("{0}/logs/gi_backup.log", giConfiguration.getMountConfiguration().getTarget());
        String rmanRemoteLogContentCommand = GenericCommandBuilder.buildBashExecuteAsUser(giConfiguration.getDatabaseConfiguration().getOsUser(), "cat " + rmanRemoteLogPath);
        String logFileContent = connectionService.execSshCommand(giConfiguration.getSession(), rmanRemoteLogContentCommand, true, giConfiguration);
        List<String> logFileExecutionErrors = getAnyErrorLines(logFileContent, excludeErrorCodes);

        if (!logFileExecutionErrors.isEmpty()) {
            giConfiguration.getVolumeStatus().setStatus(Status.ERROR)
                    .getLogs().add(Utils.currentTimestampBlock("Full Rman log file content:\n" + logFileContent, "ERROR"));
            throw new AgentException(MessageFormat.format("Execution of command ''{0}'' failed with Rman errors: ''{1}''. Check full Rman log file content in message above.", rmanExecuteAsUserCommand, StringUtils.join(logFileExecutionErrors, "; ")));
        }

        giConfiguration.getVolumeStatus().getLogs().add(Utils.currentTimestampBlock("No errors were detected in rman log file."));

        return logFileContent;
    }

    /**
     * Reads the ===Oracle_VERSION=== value and throws when it is absent. Example: '19.0.0.0.0' has
     * major version 19, so the ===Oracle_VERSION_Full=== value is returned when present and not
     * blank; a missing full line throws, and a blank one falls back to '19.0.0.0.0'. '12.2.0.1.0',
     * or any value without a dot, is returned unchanged.
     */
    public String extractOracleVersion(String scriptOutput) {
        String version = getOracleVersionSelect(scriptOutput);
        if (version == null) {
            throw new AgentException("DB version query return nothing.");
        }
        // From major version 18 on, the full version is taken when available
        if (version.contains(".")) {
            final String majorVersion = version.substring(0, version.indexOf("."));
            if (NumberUtils.isDigits(majorVersion) && Integer.parseInt(majorVersion) >= 18) {
                final String versionFull = getOracleVersionFullSelect(scriptOutput);
                if (versionFull == null) {
                    throw new AgentException("DB version query return nothing.");
                }
                if (StringUtils.isNotBlank(versionFull)) {
                    return versionFull;
                }
            }
        }
        return version;
    }

    /**
     * Keeps every line that contains 'RMAN-' anywhere, with no exclusions applied. The output must
     * not be null because it is split directly.
     */
    public List<String> getRmanErrorLines(String output) {
        List<String> errors = new ArrayList<>();
        String[] lines = output.split("\\r?\\n");
        for (String line : lines) {
            if (line.matches(".*RMAN-.*")) {
                errors.add(line);
            }
        }
        return errors;
    }

    /**
     * A shorthand that checks all three error families; see getErrorLines for the order and
     * filtering.
     */
    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        return getErrorLines(output, excludeErrorCodes, true, true, true);
    }

    /**
     * Collects RMAN- lines, then ORA- lines with 'SQL> ' removed, then Linux-x86_64 lines, and
     * filters the combined list through the exclusion codes. A line that contains both RMAN- and
     * ORA- is collected twice. A null exclusion list returns the unfiltered result directly, and
     * an empty list also passes every line, through excludeErrorCodes.
     */
    public List<String> getErrorLines(String output, List<String> excludeErrorCodes, boolean checkRmanErrors, boolean checkOracleErrors, boolean checkLinuxErrors) {
        List<String> result = new ArrayList<>();
        if (checkRmanErrors) {
            result.addAll(getRmanErrorLines(output));
        }
        if (checkOracleErrors) {
            result.addAll(getOracleErrorLines(output));
        }
        if (checkLinuxErrors) {
            result.addAll(getLinuxX86_64ErrorLines(output));
        }
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }

    /**
     * Runs the plain create-directory command over SSH as the session user. Any exception is
     * rethrown as an AgentException carrying only the cause's message.
     */
    public void createRemoteDirectory(GiConfiguration giConfiguration, String path, boolean ignoreExitCode) throws AgentException {
        try {
            connectionService.execSshCommand(giConfiguration.getSession(), GenericCommandBuilder.buildCreateDirectoryPlainCommand(path, true), ignoreExitCode, giConfiguration);
        } catch(Exception e){
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }

    }

    /**
     * Wraps the plain create-directory command to run as osUser. Any exception, from the SSH call
     * or from building the command, becomes an AgentException with only the cause's message.
     */
    public void createDirectoryAsUser(BaseConfiguration configuration, String path, String osUser) throws AgentException{
        try {
            String commandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder.buildCreateDirectoryPlainCommand(path, false));
            connectionService.execSshCommand(configuration.getSession(), commandAsUser, true, configuration);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    /**
     * Splits on LF or CRLF and keeps the lines that match regex as a whole through String.matches,
     * which is why the patterns are written '.*X.*'. A non-null cutRegex is applied with
     * replaceAll, so it is a regular expression and every occurrence is removed. Example: regex
     * '.*ORA-.*' with cut 'SQL> ' turns 'SQL> ORA-01109: database not open' into 'ORA-01109:
     * database not open'. content must not be null.
     */
    public List<String> getLines(String content, String regex, String cutRegex) {
        List<String> errors = new ArrayList<>();
        String[] lines = content.split("\\r?\\n");
        for (String line : lines) {
            if (line.matches(regex)) {
                if (cutRegex != null) {
                    errors.add(line.replaceAll(cutRegex, ""));
                } else {
                    errors.add(line);
                }
            }
        }
        return errors;
    }

    public List<String> getClusterConfigurationSelectLines(String output) {
        return getLines(output, ".*===cluster_configuration===.*", "===cluster_configuration===");
    }

    public List<String> getLogModeSelectLines(String output) {
        return getLines(output, ".*===log_mode===.*", "===log_mode===");
    }

    public List<String> getSpfileSelectLines(String output) {
        return getLines(output, ".*===spfile===.*", "===spfile===");
    }

    /**
     * Returns the first ===Oracle_VERSION=== value, or null when there is none. That marker is not
     * a substring of ===Oracle_VERSION_Full===, so the two getters never pick up each other's
     * lines.
     */
    public String getOracleVersionSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION===.*", "===Oracle_VERSION===");
        return lines.isEmpty() ? null : lines.get(0);
    }

    public String getOracleVersionFullSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION_Full===.*", "===Oracle_VERSION_Full===");
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * sqlplus can echo its prompt before an error, so 'SQL> ' is cut from ORA- lines. This lets
     * exclusion and startsWith checks see the code at the start of the line.
     */
    public List<String> getOracleErrorLines(String output) {
        return getLines(output, ".*ORA-.*", "SQL> ");
    }

    /**
     * These matchers keep whole lines and strip nothing, because their cutRegex is null.
     */
    public List<String> getLinuxX86_64ErrorLines(String output) {
        return getLines(output, ".*Linux-x86_64 Error.*", null);
    }

    public List<String> getSp2ErrorLines(String output) {
        return getLines(output, ".*SP2-.*", null);
    }

    public List<String> getTnsErrorLines(String output) {
        return getLines(output, ".*TNS-.*", null);
    }

    public List<String> getPlsErrorLines(String output) {
        return getLines(output, ".*PLS-.*", null);
    }

    /**
     * Matches any line containing 'ERROR:', the form PostgreSQL uses for error messages.
     */
    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }

    public List<String> getBashErrorLines(String output) {
        return getLines(output, ".*bash:.*", null);
    }

    public List<String> getPowerShellErrorLines(String output) {
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }

    /**
     * Drops every line that contains any exclusion code as a plain substring. A code therefore
     * also drops longer codes that begin with it: 'ORA-0110' would drop an 'ORA-01109' line. A
     * null or empty exclusion list returns the input list object itself, not a copy.
     */
    public List<String> excludeErrorCodes(List<String> errorLines, List<String> excludeErrorCodes) {
        if (excludeErrorCodes == null || excludeErrorCodes.isEmpty()) {
            return errorLines;
        }

        List<String> result = new ArrayList<>();
        for (String errorLine : errorLines) {
            if (!containsExclusion(errorLine, excludeErrorCodes)) {
                result.add(errorLine);
            }
        }
        return result;
    }

    /**
     * A plain substring test against each code in turn. An empty list always gives false.
     */
    public boolean containsExclusion(String line, List<String> excludeErrorCodes) {
        for (String exclusion : excludeErrorCodes) {
            if (line.contains(exclusion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams a class path resource to targetDirectoryPath/targetFileName, creating the file or
     * overwriting an existing one. A missing resource makes requireNonNull throw. That failure,
     * and any I/O error, is rethrown as an AgentException with only the cause's message. The
     * destination is returned so callers can register its path for removal.
     */
    public File copyResourceFile(String resourceFileName, String targetDirectoryPath, String targetFileName) throws AgentException {
        File destinationFile = new File(targetDirectoryPath, targetFileName);
        try (InputStream initialStream = this.getClass().getClassLoader().getResourceAsStream(resourceFileName); OutputStream outStream = Files.newOutputStream(destinationFile.toPath())) {
            Objects.requireNonNull(initialStream).transferTo(outStream);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
        return destinationFile;
    }

    /**
     * Runs the kill command with the exit-code flag off and returns whatever it prints. Callers
     * treat blank output as success.
     */
    public String killProcessOnRemote(BaseConfiguration configuration, String pid) throws Exception {
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid);
        return connectionService.execSshCommand(configuration.getSession(), killProcessCommand, false, configuration);
    }

    /**
     * Checks in a fixed order: an RDS_ORA_GI_RMAN volume type wins, then standby, and only then
     * the cluster flag. Example: a standby cluster volume gets rman_standby_recovery.flag, because
     * isClusterDB is never consulted once standby matches.
     */
    public static String getRecoveryFlagFilename(GiConfiguration giConfiguration, boolean isClusterDB) {
        if (DatabaseType.RDS_ORA_GI_RMAN.name().equals(giConfiguration.getVolumeType())) {
            return "rds_rman_recovery.flag";
        } else if (VolumeType.isStandby(giConfiguration)) {
            return "rman_standby_recovery.flag";
        } else {
            return isClusterDB
                    ? "rman_rac_recovery.flag"
                    : "rman_recovery.flag";
        }
    }

    /**
     * The SSH counterpart of executeScriptOnLocalhost. Parameters are joined with single spaces
     * and no quoting, and the command runs as the Oracle user taken from the GI configuration.
     */
    public String executeScript(GiConfiguration giConfiguration, String remoteAbsolutePath, List<String> params) throws AgentException, JSchException, IOException {
        GiOracleVariables giOracleVariables = giConfiguration.getDatabaseConfiguration().toDatabaseVariables();

        StringBuilder scriptCommandBuilder = new StringBuilder(remoteAbsolutePath);
        if (params != null) {
            scriptCommandBuilder.append(" ").append(StringUtils.join(params, " "));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(giOracleVariables, scriptCommandBuilder.toString());
        return connectionService.execSshCommand(giConfiguration.getSession(), executeAsUserCommand, true, giConfiguration);
    }

    public String changePermissionsOnRemote(BaseConfiguration configuration, String path) throws AgentException {
        return changePermissionsOnRemote(configuration.getSession(), path, configuration.getVolumeStatus());
    }

    /**
     * Sets mode 777 on the path with the exit-code flag off. An exception is logged as a warning
     * and swallowed, and the method then returns the empty string, so callers carry on whether or
     * not the change worked.
     */
    public String changePermissionsOnRemote(Session session, String path, VolumeStatus status) throws AgentException {
        String resetDirectoryPermissionsCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(path, "777");
        String resetDirectoryPermissionsCommandOutput = "";
        try {
            resetDirectoryPermissionsCommandOutput = connectionService.execSshCommand(session, resetDirectoryPermissionsCommand, false, status);
        } catch (Exception e) {
            log.warn("Error on change remote permissions command: '{}'. Command output: '{}' ", resetDirectoryPermissionsCommand, resetDirectoryPermissionsCommandOutput, e);
        }
        return resetDirectoryPermissionsCommandOutput;
    }

    /**
     * Changes owner to osUser:group with the exit-code flag off. As with the permission change, an
     * exception from the SSH call is logged and the empty string is returned.
     */
    public String changeOwnerOnRemote(BaseConfiguration configuration, String path, String osUser, String group) throws Exception {
        String changeOwnerCommand = GenericCommandBuilder.changeOwnerCommand(osUser, group, path);
        String changeOwnerCommandOutput = "";
        try {
            changeOwnerCommandOutput = connectionService.execSshCommand(configuration.getSession(), changeOwnerCommand, false, configuration);
        } catch (Exception e) {
            log.warn("Error on change remote owner command: '{}'. Command output: '{}' ", changeOwnerCommand, changeOwnerCommandOutput, e);
        }
        return changeOwnerCommandOutput;
    }

    /**
     * Applies the given mode to the directory. Failures are logged and the empty string is
     * returned; nothing is thrown from the SSH call.
     */
    public String changeAccessPermissionForDirectoryOnRemote(BaseConfiguration configuration, String mode, String directoryPath) {
        String command = GenericCommandBuilder.changeAccessPermissionOnDirectoryCommand(directoryPath, mode);
        String commandOutput = "";
        try {
            commandOutput = connectionService.execSshCommand(configuration.getSession(), command, false, configuration);
        } catch (Exception e) {
            log.warn("Error on change access permissions or remote owner command: '{}'. Command output: '{}' ", command, commandOutput, e);
        }
        return commandOutput;
    }

    /**
     * True only when a PMON process for the SID is found, that is, when the PID lookup returns a
     * positive number.
     */
    public boolean isOracleInstanceUpOnRemote(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        return getOracleInstancePidOnRemote(vdbConfiguration, searchSid) > 0;
    }

    /**
     * Scans the process list line by line. A line counts only if it splits on whitespace into
     * exactly two columns, name and PID, with the name equal to ora_pmon_<searchSid> ignoring
     * case. Example: 'ora_pmon_vdb1 4321' for SID 'VDB1' returns 4321. A line with leading spaces
     * splits into an empty first column plus two more, so it never matches. No match returns 0; a
     * non-numeric PID on a matching line throws NumberFormatException.
     */
    public long getOracleInstancePidOnRemote(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        String oracleProcessesList = getDbProcessesOnRemote(vdbConfiguration);
        String searchProcessName = ORACLE_PROCESS_PREFIX + searchSid;
        return Arrays.stream(oracleProcessesList.split("\\r?\\n"))
                .map(s -> {
                    final String[] columns = s.split("\\s+");
                    String processName = columns[0];
                    if (columns.length == 2 && processName.equalsIgnoreCase(searchProcessName)) {
                        return columns[1];
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .mapToLong(Long::valueOf)
                .findAny()
                .orElse(0);
    }

    /**
     * Chooses the Oracle or PostgreSQL process command, and the matching OS user, from the mount
     * configuration. The command runs as that user with the exit-code flag off, and the raw output
     * is returned.
     */
    public String getDbProcessesOnRemote(VdbConfiguration vdbConfiguration) throws Exception {
        boolean isOracle = vdbConfiguration.getMountConfiguration().isOracle();
        String getDbProcessesCommand = isOracle ? GenericCommandBuilder.buildGetOracleProcessesCommand() : GenericCommandBuilder.buildGetPostgresProcessesCommand();
        String osUser = isOracle ? vdbConfiguration.getOracleVariables().getOsUser() : vdbConfiguration.getPostgresVariables().getOsUser();
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get {0} processes script using command line", isOracle ? "Oracle" : "Postgres"));
        return connectionService.execSshCommand(vdbConfiguration.getSession(), getDbProcessesCommandAsOsUser, false, vdbConfiguration);
    }

    /**
     * Splits the user's group list on whitespace and prefers oinstall in any letter case;
     * otherwise it takes the first listed group. Example: 'dba oinstall' gives 'oinstall', and
     * 'dba asmadmin' gives 'dba'. Blank output throws before any split.
     */
    public String getFirstGroupForUser(VdbConfiguration configuration) throws AgentException, IOException, JSchException {
        String osUser = configuration.getOracleVariables().getOsUser();
        VolumeStatus volumeStatus = configuration.getVolumeStatus();
        String userGroupsOutput = connectionService.execSshCommand(configuration.getSession(), GenericCommandBuilder.buildGetGroupForUserCommand(osUser), true, configuration);
        if (StringUtils.isBlank(userGroupsOutput)) {
            throw new AgentException(MessageFormat.format("Failed to get groups to which ''{0}'' user belongs. No groups received.", osUser));
        }
        String[] groups = userGroupsOutput.split("\\s+");
        String group = Arrays.stream(groups)
                .filter(groupName -> ORACLE_INVENTORY_GROUP.equalsIgnoreCase(groupName))
                .findFirst()
                .orElse(groups[0]);
        volumeStatus.addLogMessage(MessageFormat.format("Found {0,number,#} group{1}, choose the first group from the list - {2}", groups.length, groups.length > 1 ? "s" : "", group));
        return group;
    }

    /**
     * Looks up the advanced parameter named after the SpecialParameters constant, ignoring case,
     * and runs its value over SSH as a command line. Without that parameter it only logs a TRACE
     * skip. Any failure is logged with ERROR and BROADCAST tags. It is rethrown as an
     * AgentException unless ignoreExitCode is true, in which case a second ERROR line records the
     * ignored failure.
     */
    public void executeOsScriptIfParameterExist(SpecialParameters parameter, String stepName, VdbConfiguration vdbConfiguration, boolean ignoreExitCode) throws AgentException {
        AdvancedParam osScriptPathParam = vdbConfiguration.getAdvancedParams().stream()
                .filter(param -> parameter.name().equalsIgnoreCase(param.getName()))
                .findAny().orElse(null);
        if (osScriptPathParam != null) {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing OS {0} from parameter ''{1}'' with value ''{2}''.", stepName, parameter.name(), osScriptPathParam.getValue()), "TRACE");
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

            try {
                // The parameter value runs exactly as given, as the SSH session user, without
                // being wrapped to run as the database user.
                String osScriptOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), osScriptPathParam.getValue(), true, vdbConfiguration);

                // SystemUtils reports the OS of the agent JVM, not of the remote host. Only on a
                // Windows agent is a PowerShell FullyQualifiedErrorId in the output turned into a
                // failure.
                if (SystemUtils.IS_OS_WINDOWS) {
                    if (!getPowerShellErrorLines(osScriptOutput).isEmpty()) {
                        throw new Exception(osScriptOutput);
                    }
                }

                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format(
                        "''{0}'' successfully completed  in {1}. Script output: {2}", stepName, Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), osScriptOutput));
            } catch (Exception e) {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("The OS {0} {1} failed. The detailed error is in the log.", stepName, osScriptPathParam.getValue()), "ERROR", "BROADCAST");
                if (!ignoreExitCode) {
                    throw new AgentException(MessageFormat.format(
                            "The OS ''{0}'' script located at ''{1}'' failed in {2}. The detailed error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())),
                            e.getMessage()), e);
                } else {
                    vdbConfiguration.getVolumeStatus().addLogMessage(
                            MessageFormat.format("The OS ''{0}'' script located at ''{1}'' failed with ignored error in {2}. The detailed ignored error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())),
                                    e.getMessage()), "ERROR");
                }
            }
        } else {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Skip ''{0}'' execution. (expect ''{1}'' in ''AdvancedParam'').", stepName, parameter.name()), "TRACE");
        }
    }

    /**
     * Requires exactly one remote file matching wildcardFilter and derives the SID from its name
     * with Utils.extractSidFromFileName. The result is stored as the source SID, which later steps
     * such as removeSrcLockFile and the pfile rewrite read.
     */
    public void findAndInitializeSrcOracleSid(VdbConfiguration vdbConfiguration, String searchPath, String wildcardFilter) throws AgentException {
        String fileName = findOnlyOneFileOnRemote(vdbConfiguration, searchPath, wildcardFilter).getName();
        final String sidFromFileName = Utils.extractSidFromFileName(fileName, wildcardFilter);
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Previous SID: {0} (extracted from {1}/{2})", sidFromFileName, searchPath, fileName));
        vdbConfiguration.getOracleVariables().setOracleSrcSid(sidFromFileName);
    }

    /**
     * Looks in $ORACLE_HOME/dbs for lk<SOURCE SID>, with the SID in upper case; source SID 'orcl'
     * searches for 'lkORCL'. More than one match throws. A single match is deleted over SSH and
     * its path returned; no match returns null after a log line. The source SID must already be
     * set, or toUpperCase fails on null.
     */
    public String removeSrcLockFile(VdbConfiguration vdbConfiguration) throws AgentException, JSchException, IOException {
        String searchPath = MessageFormat.format("{0}/dbs", vdbConfiguration.getOracleVariables().getOracleHome());
        String oldLock = "lk" + vdbConfiguration.getOracleVariables().getOracleSrcSid().toUpperCase();

        List<String> files = fileSystemService.remoteFindFiles(vdbConfiguration, searchPath, oldLock);

        if (files != null && !files.isEmpty()) {
            if (files.size() > 1) {
                throw new AgentException(MessageFormat.format("Failed because found more than one lock file ''{0}/{1}'' ", searchPath, oldLock));
            }
            File lockFile = new File(files.get(0));
            vdbConfiguration.getVolumeStatus().addLogMessage("Found lock file to remove: " + lockFile.getAbsolutePath());
            List<String> rmList = new ArrayList<>();
            rmList.add(lockFile.getAbsolutePath());
            connectionService.execSshCommand(vdbConfiguration.getSession(), GenericCommandBuilder.buildRemoveFileCommand(rmList), true, vdbConfiguration);
            vdbConfiguration.getVolumeStatus().addLogMessage("Lock file " + lockFile.getAbsolutePath() + " successfully removed.");
            return lockFile.getAbsolutePath();
        } else {
            vdbConfiguration.getVolumeStatus().addLogMessage("Lock file not found at " + searchPath);
            return null;
        }
    }

  /**
   * Backs up the Oracle system files for this mount once. The backup directory is
   * $ORACLE_HOME/dbs/ACC_BACKUP_FOR_<last segment of the mount target>, so target /mnt/vdb1 gives
   * ACC_BACKUP_FOR_vdb1; restoreExistedOracleFiles builds the same name to restore them.
   * scriptRemoteFile stays null when the backup is skipped, so the finally block then attempts no
   * remote delete.
   */
  public void createCopyOfExistingOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, JSchException {
      List<String> rmList = new ArrayList<>();
      String scriptRemoteFile = null;
      String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
      String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";

      try {
          String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
          String backupDirectoryPath = MessageFormat.format("{0}/dbs/{1}", vdbConfiguration.getOracleVariables().getOracleHome(), backupDirectoryName);

          // An existing non-empty backup is kept as is
          if (fileSystemService.isRemoteDirectoryExistAndNotEmpty(vdbConfiguration, backupDirectoryPath)) {
              vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle system files backup directory ''{0}'' is not empty. Skip new backup creation", backupDirectoryPath), "WARNING");
          } else {
              vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("No previous Oracle system files backup were found. Create new backup at ''{0}'' ", backupDirectoryPath));

              File scriptLocalFile = copyResourceFile("oracle/vdb/create_oracle_files_copy.sh", customTempDirectoryAbsolutePath, "create_oracle_files_copy.sh");
              rmList.add(scriptLocalFile.getAbsolutePath());

              scriptRemoteFile = vdbScriptsDirectoryPath + File.separator + "create_oracle_files_copy.sh";
              connectionService.execScpCommand(vdbConfiguration.getSession(), scriptLocalFile.getAbsolutePath(), scriptRemoteFile);
              changePermissionsOnRemote(vdbConfiguration, scriptRemoteFile);

              List<String> scriptParameters = getDefaultScriptParameters(vdbConfiguration);
              scriptParameters.add(backupDirectoryName);
              vdbConfiguration.getVolumeStatus().addLogMessage("Execute create copy of existing Oracle files");

              // The script gets the four default arguments plus the backup directory name, with
              // the exit-code flag off. Its output is logged but never scanned for errors.
              String scriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, scriptRemoteFile, scriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
              vdbConfiguration.getVolumeStatus().addLogMessage("Copy of existing Oracle files execution output: " + scriptOutput);
          }
      } finally {
          if (!rmList.isEmpty()) {
              Utils.removeFilesSilently(rmList, vdbConfiguration.getVolumeStatus());
          }
          if (scriptRemoteFile != null) {
              fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(scriptRemoteFile));
          }
      }
  }

	/**
	 * Copies the restore scripts to the remote host, runs them in order, checks their output for
	 * errors and cleans up the copied files.
	 */
	public void rmanRecoveryAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException {
		// rmList holds local temporary files and remoteRmList holds copies in the scripts
		// directory on the mount target. Both are deleted after success, in the catch block and
		// after a cancellation, so every file is registered before it is sent.
		List<String> rmList = new ArrayList<>();
		List<String> remoteRmList = new ArrayList<>();
		String vdbFsPath = vdbConfiguration.getMountConfiguration().getTarget();
		// Every script and generated file goes to <target>/scripts. Later helpers address
		// sqlplus_wrapper.sh there by name and do not upload it themselves.
		String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
		// RAC-to-RAC keeps instance-specific and '.__' pfile lines and changes the rename-and-open
		// script. Standby selects the GI_RMAN_STANDBY mode argument and extra tolerated codes in
		// steps #6 and #7.
		boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
		boolean isStandby = vdbConfiguration.getOracleVariables().isStandby();
		// The local staging directory for every copied resource and generated file in this method.
		String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
		try {
			// Each script is copied from the class path, registered in both lists, uploaded and
			// set to mode 777 before any of them runs. A missing resource or a failed copy
			// therefore stops the method before the database is touched.
			File restoreScript1 = copyResourceFile("oracle/vdb/restore_script_1.sh", customTempDirectoryAbsolutePath,
					"restore_script_1.sh");
			String remoteRestoreScript1 = vdbScriptsDirectoryPath+File.separator+"restore_script_1.sh";
			remoteRmList.add(remoteRestoreScript1);
			rmList.add(restoreScript1.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript1.getAbsolutePath(), remoteRestoreScript1);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript1);

			File restoreScript2 = copyResourceFile("oracle/vdb/restore_script_2.sh", customTempDirectoryAbsolutePath,
					"restore_script_2.sh");
			String remoteRestoreScript2 = vdbScriptsDirectoryPath+File.separator+"restore_script_2.sh";
			remoteRmList.add(remoteRestoreScript2);
			rmList.add(restoreScript2.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript2.getAbsolutePath(), remoteRestoreScript2);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript2);

			File restoreScript3 = copyResourceFile("oracle/vdb/restore_script_3.sh", customTempDirectoryAbsolutePath,
					"restore_script_3.sh");
			String remoteRestoreScript3 = vdbScriptsDirectoryPath+File.separator+"restore_script_3.sh";
			remoteRmList.add(remoteRestoreScript3);
			rmList.add(restoreScript3.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript3.getAbsolutePath(), remoteRestoreScript3);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript3);

			File restoreScript4 = copyResourceFile("oracle/vdb/restore_script_4.sh", customTempDirectoryAbsolutePath,
					"restore_script_4.sh");
			String remoteRestoreScript4 = vdbScriptsDirectoryPath+File.separator+"restore_script_4.sh";
			remoteRmList.add(remoteRestoreScript4);
			rmList.add(restoreScript4.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript4.getAbsolutePath(), remoteRestoreScript4);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript4);

			File restoreScript5 = copyResourceFile("oracle/vdb/restore_script_5.sh", customTempDirectoryAbsolutePath,
					"restore_script_5.sh");
			String remoteRestoreScript5 = vdbScriptsDirectoryPath+File.separator+"restore_script_5.sh";
			remoteRmList.add(remoteRestoreScript5);
			rmList.add(restoreScript5.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript5.getAbsolutePath(),remoteRestoreScript5);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript5);

			File restoreScript6 = copyResourceFile("oracle/vdb/restore_script_6.sh", customTempDirectoryAbsolutePath,
					"restore_script_6.sh");
			String remoteRestoreScript6 = vdbScriptsDirectoryPath+File.separator+"restore_script_6.sh";
			remoteRmList.add(remoteRestoreScript6);
			rmList.add(restoreScript6.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript6.getAbsolutePath(), remoteRestoreScript6);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript6);

			File restoreScript7_1 = copyResourceFile("oracle/vdb/restore_script_7_1.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_1.sh");
			String remoteRestoreScript7_1 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_1.sh";
			remoteRmList.add(remoteRestoreScript7_1);
			rmList.add(restoreScript7_1.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_1.getAbsolutePath(), remoteRestoreScript7_1);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_1);

			// The 7_2 script is uploaded with the others, although it runs only when step 7_1
			// reports ORA-65088.
			File restoreScript7_2 = copyResourceFile("oracle/vdb/restore_script_7_2_dg_error_recovery.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_2_dg_error_recovery.sh");
			String remoteRestoreScript7_2 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_2_dg_error_recovery.sh";
			remoteRmList.add(remoteRestoreScript7_2);
			rmList.add(restoreScript7_2.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_2.getAbsolutePath(), remoteRestoreScript7_2);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_2);

			File restoreScript7_3 = copyResourceFile("oracle/vdb/restore_script_7_3.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_3.sh");
			String remoteRestoreScript7_3 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_3.sh";
			remoteRmList.add(remoteRestoreScript7_3);
			rmList.add(restoreScript7_3.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_3.getAbsolutePath(), remoteRestoreScript7_3);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_3);

			File restoreScript8 = copyResourceFile("oracle/vdb/restore_script_8.sh", customTempDirectoryAbsolutePath,
					"restore_script_8.sh");
			String remoteRestoreScript8 = vdbScriptsDirectoryPath+File.separator+"restore_script_8.sh";
			remoteRmList.add(remoteRestoreScript8);
			rmList.add(restoreScript8.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript8.getAbsolutePath(), remoteRestoreScript8);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript8);

			File restoreScript9 = copyResourceFile("oracle/vdb/restore_script_9.sh", customTempDirectoryAbsolutePath,
					"restore_script_9.sh");
			String remoteRestoreScript9 = vdbScriptsDirectoryPath+File.separator+"restore_script_9.sh";
			remoteRmList.add(remoteRestoreScript9);
			rmList.add(restoreScript9.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript9.getAbsolutePath(), remoteRestoreScript9);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript9);

			File restoreScript10 = copyResourceFile("oracle/vdb/restore_script_10.sh", customTempDirectoryAbsolutePath,
					"restore_script_10.sh");
			String remoteRestoreScript10 = vdbScriptsDirectoryPath+File.separator+"restore_script_10.sh";
			remoteRmList.add(remoteRestoreScript10);
			rmList.add(restoreScript10.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript10.getAbsolutePath(), remoteRestoreScript10);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript10);

			File restoreScript11 = copyResourceFile("oracle/vdb/restore_script_11.sh", customTempDirectoryAbsolutePath,
					"restore_script_11.sh");
			String remoteRestoreScript11 = vdbScriptsDirectoryPath+File.separator+"restore_script_11.sh";
			remoteRmList.add(remoteRestoreScript11);
			rmList.add(restoreScript11.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript11.getAbsolutePath(), remoteRestoreScript11);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript11);

			File restoreScript12 = copyResourceFile("oracle/vdb/restore_script_12.sh", customTempDirectoryAbsolutePath,
					"restore_script_12.sh");
			String remoteRestoreScript12 = vdbScriptsDirectoryPath+File.separator+"restore_script_12.sh";
			remoteRmList.add(remoteRestoreScript12);
			rmList.add(restoreScript12.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript12.getAbsolutePath(), remoteRestoreScript12);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript12);

			// sqlplus_wrapper.sh must be uploaded here, because the block change tracking rename,
			// the datafile rename and the wallet root update later run it from <target>/scripts by
			// its remote path.
			File sqlPlusWrapperScript = copyResourceFile("oracle/sqlplus_wrapper.sh", customTempDirectoryAbsolutePath,
					"sqlplus_wrapper.sh");
			String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath+File.separator+"sqlplus_wrapper.sh";
			remoteRmList.add(remoteSqlPlusWrapperScript);
			rmList.add(sqlPlusWrapperScript.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), sqlPlusWrapperScript.getAbsolutePath(), remoteSqlPlusWrapperScript);
			changePermissionsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript);

			//remove old flag files
			String oldFlagFiles = MessageFormat.format("{0}/*.flag", vdbFsPath);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(oldFlagFiles));

			// Parsed before step #1, so a version without a dot, such as '19', fails before any
			// script runs. The value is passed to steps #5 and #11.
			int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);

			/* Script #1 */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #1 copying files started.");
			// Step #1 receives the four default arguments plus db unique name. Its output is
			// checked only for ORA- lines, unlike the later steps.
			List<String> script1Parameters = getDefaultScriptParameters(vdbConfiguration);
			script1Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			String script1Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript1, script1Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());

			// This single copy serves steps #1 to #3. Later steps take fresh copies, so codes they
			// add stay local to that step.
			List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
			List<String> script1ExecutionErrors = excludeErrorCodes(getOracleErrorLines(script1Output),
					excludedErrorCodes);
			if(!script1ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #1 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script1ExecutionErrors, ";\n"), script1Output));
			}

			// After each step, a cancellation request ends the method quietly. The staged files
			// are then removed by the finally block, and the started flag is not written.
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			// A step is marked completed only after both its error check and its cancellation
			// check have passed.
			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #1 copying files completed. Execution output:\n" + script1Output);
			/* Script #1 end */

			final String oraclePFileName = MessageFormat.format("init{0}.ora", vdbConfiguration.getOracleVariables().getOracleDstSid());
			final String oraclePFile = MessageFormat.format("{0}/{1}/{2}", vdbFsPath, dataDir, oraclePFileName);
			String oraclePFileContent = connectionService.execSshCommand(vdbConfiguration.getSession(),
					"cat " + oraclePFile, true, vdbConfiguration);
			// The directory and file name are concatenated without a separator, so the staging
			// directory path has to end with one for the file to land inside it.
			File oraclePFileLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, oraclePFileName));
			FileUtils.write(oraclePFileLocal, oraclePFileContent, Charsets.UTF_8);
			rmList.add(oraclePFileLocal.getAbsolutePath());

			vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
			replacePfileValues(oraclePFileLocal.getAbsolutePath(), vdbConfiguration,
					dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(), isRacToRac, true);
			vdbConfiguration.getVolumeStatus().addLogMessage("Pfile values replaced in local copy" + oraclePFileLocal.getAbsolutePath());
			vdbConfiguration.getVolumeStatus().addLogMessage("Orachcle temporary pfile content after the changes:\n" + FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));

			// SCP puts the edited file in the target root under the same name; the mv below then
			// replaces the copy inside dataDir.
			connectionService.execScpCommand(vdbConfiguration.getSession(), oraclePFileLocal.getAbsolutePath(),vdbFsPath);

			String mvCommand = MessageFormat.format("mv -f {0}/{1} {2}",  vdbFsPath, oraclePFileName, oraclePFile);
			// The mv runs as the Oracle OS user, with DST SID and Oracle home set and an empty
			// Oracle base.
			String mvCommandAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().getOsUser(),
					vdbConfiguration.getOracleVariables().getOracleDstSid(), "", vdbConfiguration.getOracleVariables().getOracleHome(), mvCommand);
			connectionService.execSshCommand(vdbConfiguration.getSession(), mvCommandAsUserCommand, true, vdbConfiguration);

			/* Script #2 */
			List<String> script2Parameters = getDefaultScriptParameters(vdbConfiguration);
			script2Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			vdbConfiguration.getVolumeStatus().addLogMessage(
					" #2 Oracle create spfile started with exclude codes: "
							+ String.join(", ", excludedErrorCodes));
			String script2Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript2,
					script2Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());

			// From step #2 on, output goes through getAnyErrorLines, so RMAN- and Linux-x86_64
			// lines are checked as well as ORA- lines.
			List<String> script2ExecutionErrors = getAnyErrorLines(script2Output, excludedErrorCodes);
			if(!script2ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #2 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script2ExecutionErrors, ";\n"), script2Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #2 Oracle create spfile completed. Execution output:\n"
							+ script2Output);
			/* Script #2 end */

			/* Script #3 start */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #3 Rman restore controlfile started with exclude codes: "
					+ String.join(", ", excludedErrorCodes));
			// Arguments after the four defaults: GI_RMAN_STANDBY for a standby source or GI_RMAN
			// otherwise, then Y when isTheSameHost is true or N otherwise, then db unique name.
			// Steps #6 and #7 use the same layout.
			List<String> script3Parameters = getDefaultScriptParameters(vdbConfiguration);
			script3Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script3Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script3Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript3, script3Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script3ExecutionErrors = getAnyErrorLines(script3Output, excludedErrorCodes);
			if(!script3ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #3 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script3ExecutionErrors, ";\n"), script3Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #3 Rman restore controlfile completed. Execution output:\n"
							+ script3Output);
			/* Script #3 end */

			/* Script #4 start */
			List<String> script4ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			// These codes are tolerated by step #4 only; ORA-19750 names a change tracking file
			// that the flow below renames.
			script4ExcludeCodes.add("ORA-19759");
			script4ExcludeCodes.add("ORA-19755");
			script4ExcludeCodes.add("ORA-19750"); //change tracking file: 'bct_filename'
			script4ExcludeCodes.add("ORA-27037"); //Unable to obtain file status.

			List<String> script4Parameters = getDefaultScriptParameters(vdbConfiguration);
			script4Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			vdbConfiguration.getVolumeStatus().addLogMessage(
					" #4 Oracle change tracking and log file alter started with exclude codes: "
							+ String.join(", ", script4ExcludeCodes));
			String script4Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript4,
					script4Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script4ExecutionErrors = getAnyErrorLines(script4Output, script4ExcludeCodes);
			if(!script4ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #4 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script4ExecutionErrors, ";\n"), script4Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #4 Oracle change tracking and log file alter completed. Execution output:\n"
							+ script4Output);
			// Block change tracking status is read from ===bct_status_key=== lines, and ENABLED
			// must be the whole remaining line to count. An ORA-19750 anywhere in the step #4
			// output also starts the rename flow.
			List<String> blockChangeTrackingStatus = getLines(script4Output, ".*" + BCT_STATUS_KEY + ".*",
					BCT_STATUS_KEY);
			boolean wasEnabled = script4Output.contains("ORA-19750");
			if (blockChangeTrackingStatus.contains("ENABLED") || wasEnabled) {
				// Example for the ORA-19750 branch: "ORA-19750: change tracking file:
				// '/u01/oradata/ORCL/bct.dbf'" loses its 33-character prefix and then its first
				// and last characters, leaving /u01/oradata/ORCL/bct.dbf. The cut assumes every
				// matching line starts with exactly that prefix.
				List<String> blockChangeTrackingFilename;
				if (wasEnabled) {
					// take the quoted file name from the ORA-19750 lines
					blockChangeTrackingFilename = Arrays.stream(script4Output.split("\n"))
							.filter(l -> l.contains("ORA-19750"))
							.map(l -> l.substring("ORA-19750: change tracking file: ".length())).map(l -> l.substring(1, l.length() - 1))
							.collect(Collectors.toList());
				} else {
					blockChangeTrackingFilename = getLines(script4Output, ".*" + BCT_FILENAME_KEY + ".*",
							BCT_FILENAME_KEY);
				}
				// Receives both removal lists, so the generated rename script is cleaned up
				// together with the other staged files.
				renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, remoteRmList, blockChangeTrackingFilename, customTempDirectoryAbsolutePath, vdbScriptsDirectoryPath);
			}

			// The wallet is restored between step #4 and step #5. A WALLET_ROOT wallet then has
			// its path written to the spfile without a startup and shutdown pair; a sqlnet wallet
			// gets no update here.
			WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);
			if (walletConfiguration != null
					&& walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
				executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), false);
			}

			/* Script #5 start */
			List<String> script5ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script5ExcludeCodes.add("RMAN-06054"); // RMAN-06054: media recovery requesting unknown log
			script5ExcludeCodes.add("RMAN-07517");

			vdbConfiguration.getVolumeStatus().addLogMessage(" #5 Rman recover database started with exclude codes: "
					+ String.join(", ", script5ExcludeCodes));
			// Step #5 arguments after the four defaults: major version, mode, db unique name and
			// parallel process count. RMAN-06054 and RMAN-07517 are tolerated in this step only.
			List<String> script5Parameters = getDefaultScriptParameters(vdbConfiguration);
			script5Parameters.add(String.valueOf(oracleVersion));
			script5Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script5Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			script5Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));

			String script5Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript5, script5Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script5ExecutionErrors = getAnyErrorLines(script5Output, script5ExcludeCodes);
			if(!script5ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #5 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script5ExecutionErrors, ";\n"), script5Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #5 Rman recover database completed. Execution output:\n"
							+ script5Output);
			/* Script #5 end */

			/* Script #6 start */
			List<String> script6ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script6ExcludeCodes.add("RMAN-06054"); // RMAN-06054: media recovery requesting unknown log
			// The four ORA codes below are tolerated only for standby sources; RMAN-06054 applies
			// to every source.
			if (isStandby) {
				script6ExcludeCodes.add("ORA-01511"); // ORA-01511: error in renaming log/data files
				script6ExcludeCodes.add("ORA-00312"); // ORA-00312: online log ... thread ...
				script6ExcludeCodes.add("ORA-00261"); //ORA-00261: log ... of thread ... is being archived or modified
				script6ExcludeCodes.add("ORA-06512");
			}

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #6 Rman alter database files started with exclude codes: "
							+ String.join(", ", script6ExcludeCodes));
			List<String> script6Parameters = getDefaultScriptParameters(vdbConfiguration);
			script6Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script6Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script6Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script6Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript6, script6Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script6ExecutionErrors = getAnyErrorLines(script6Output, script6ExcludeCodes);
			if(!script6ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #6 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script6ExecutionErrors, ";\n"), script6Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #6 Rman alter database files completed. Execution output:\n"
							+ script6Output);
			/* Script #6 end */

			if (StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
					&& StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
				// Runs only when both datafile rename settings are non-blank. It selects the
				// datafile names, then writes and runs ALTER DATABASE RENAME FILE statements with
				// ORA-01142 tolerated on top of the VDB list. oracleFiles holds only the
				// DATAFILE_KEY entry.
				Map<String, List<String>> oracleFiles = executeDatafilesOnlySelect(vdbConfiguration);
				vdbConfiguration.getVolumeStatus().markStepCompleted()
						.addLogMessage("Found " + oracleFiles.get(DATAFILE_KEY).size() + " Oracle datafiles");
				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}
				List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
				endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
				renameAndAlterDatafiles(vdbConfiguration, oracleFiles, dataDir, endBackupExcludeCodes);
				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}
			}

			/* Script #7 start */
			List<String> script7Parameters = getDefaultScriptParameters(vdbConfiguration);
			script7Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script7Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script7Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			// Standby sources tolerate nine more codes. ORA-04080 is tolerated unless
			// rds_info.json exists in the mount target as seen from the agent host.
			List<String> script7ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			if (isStandby) {
				script7ExcludeCodes.add("ORA-00349"); // ORA-00349: failure obtaining block size for 'datafile'
				script7ExcludeCodes.add("ORA-29701"); // ORA-29701: unable to connect to Cluster Manager
				script7ExcludeCodes.add("ORA-00359");
				script7ExcludeCodes.add("ORA-01109"); //ORA-01109: database not open
				script7ExcludeCodes.add("ORA-00283"); //ORA-00283: recovery session canceled due to errors
				script7ExcludeCodes.add("ORA-00313"); // ORA-00313: open failed for members of log group
				script7ExcludeCodes.add("ORA-00312"); // ORA-00312: online log ... thread ...
				script7ExcludeCodes.add("ORA-15012"); // ORA-15012: ASM file does not exist
				script7ExcludeCodes.add("ORA-17503"); // ORA-17503: ksfdopn: failed to open file
			}
			if(!isRdsSource(vdbConfiguration)){
				script7ExcludeCodes.add("ORA-04080");
			}

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #7_1 Rman log configuration started started with exclude codes: "
							+ String.join(", ", script7ExcludeCodes));
			String script7Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript7_1, script7Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script7ExecutionErrors = getAnyErrorLines(script7Output, script7ExcludeCodes);
			// The check uses startsWith, so only error lines that begin with ORA-65088 once the
			// prompt is cut select this branch. Here the other 7_1 errors are set aside in favour
			// of step 7_2's result, which is checked against the same list. No cancellation check
			// or step mark follows this branch.
			if(script7ExecutionErrors.stream().anyMatch(s -> s.startsWith("ORA-65088"))){
				//open resetlogs failed with ORA-65088: reopen the multitenant database with script 7_2
				vdbConfiguration.getVolumeStatus().addLogMessage("GI_RMAN_STANDBY open resetlogs fails. Execution output:\n" + script7Output, "WARNING");
				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails.");
				// A copy of the 7_1 arguments, so appending the parallel count leaves
				// script7Parameters unchanged.
				List<String> script7_2Parameters = new ArrayList<>(script7Parameters);
				script7_2Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
				String script7_2Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript7_2, script7_2Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
				List<String> script7_2ExecutionErrors = getAnyErrorLines(script7_2Output, script7ExcludeCodes);
				if(!script7_2ExecutionErrors.isEmpty()) {
					throw new AgentException(MessageFormat.format("Step #7_2 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
							StringUtils.join(script7_2ExecutionErrors, ";\n"), script7_2Output));
				}
				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails completed. Execution output:\n" + script7_2Output);
			} else {
				// Without ORA-65088, any remaining 7_1 error fails the sequence. The cancellation
				// check and the completion log belong to this branch only.
				if(!script7ExecutionErrors.isEmpty()) {
					throw new AgentException(MessageFormat.format("Step #7_1 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
							StringUtils.join(script7ExecutionErrors, ";\n"), script7Output));
				}

				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}

				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_1 Rman log configuration completed. Execution output:\n" + script7Output);
			}

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #7_3 Rman log configuration started started with exclude codes: "
							+ String.join(", ", script7ExcludeCodes));
			// Step 7_3 takes the same seven arguments as 7_1 plus the parallel count. Its
			// exclusions are the step #7 list plus RMAN-03009 and ORA-01804.
			List<String> script7_3Parameters = getDefaultScriptParameters(vdbConfiguration);
			script7_3Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script7_3Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script7_3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			script7_3Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));

			List<String> script7_3ExcludeCodes = new ArrayList<>(script7ExcludeCodes);
			script7_3ExcludeCodes.add("RMAN-03009"); //RMAN-03009: failure of command on channel
			script7_3ExcludeCodes.add("ORA-01804");

			String script7_3Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript7_3, script7_3Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script7_3ExecutionErrors = getAnyErrorLines(script7_3Output, script7_3ExcludeCodes);
			if(!script7_3ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #7_3 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script7_3ExecutionErrors, ";\n"), script7_3Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #7_3 Rman log configuration completed. Execution output:\n"
							+ script7_3Output);
			/* Script #7 end */

			/* Script #8 start */
			List<String> script8ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script8ExcludeCodes.add("ORA-19528");
			script8ExcludeCodes.add("ORA-01543"); // ORA-01543: tablespace name already exists
			script8ExcludeCodes.add("ORA-02154");

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #8 Oracle temp procedure started with exclude codes: "
							+ String.join(", ", script8ExcludeCodes));
			// The root run of restore_script_8.sh passes 'NONE' as its fifth argument; the PDB
			// loop below passes a PDB name in the same position. Its exclusions are ORA-19528,
			// ORA-01543 and ORA-02154 on top of the VDB list.
			List<String> script8Parameters = getDefaultScriptParameters(vdbConfiguration);
			script8Parameters.add("NONE");
			script8Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			// script8ExcludeCodes is also the starting list for the PDB loop below.
			String script8Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript8, script8Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script8ExecutionErrors = getAnyErrorLines(script8Output, script8ExcludeCodes);
			if(!script8ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #8 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script8ExecutionErrors, ";\n"), script8Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #8 Oracle temp procedure completed. Execution output:\n"
							+ script8Output);

			/* Script #8 end */

			/* Script #9 start */

			List<String> script9ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #9 Oracle PDB procedure started with exclude codes: "
							+ String.join(", ", script9ExcludeCodes));

			// Step #9 uses only the plain VDB list and has no cancellation check or step mark of
			// its own. Its output feeds the PDB loop below.
			List<String> script9Parameters = getDefaultScriptParameters(vdbConfiguration);
			script9Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script9Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript9, script9Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script9ExecutionErrors = getAnyErrorLines(script9Output, script9ExcludeCodes);
			if(!script9ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #9 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script9ExecutionErrors, ";\n"), script9Output));
			}

			vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #9 Oracle PDB procedure completed. Execution output:\n" + script9Output);

			/* Script #9 end */

			/* script 8 for pdb */
			List<String> script8LoopExcludeCodes = new ArrayList<>(script8ExcludeCodes);
			// The PDB names are the lines of step #9 output marked with ===pdb===. Script 8 then
			// runs once per name, with an error check but no cancellation check between runs; when
			// no names are found the loop does nothing.
			List<String> pdbs = getLines(script9Output, ".*" + PDB_KEY + ".*", PDB_KEY);
			vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("{0} PDB`s found: {1}", pdbs.size(), StringUtils.join(pdbs, ", ")));

			// Each PDB reuses the already uploaded restore_script_8.sh and stops the whole
			// sequence on its first error.
			for (String pdb : pdbs) {
				vdbConfiguration.getVolumeStatus()
						.addLogMessage(MessageFormat.format("  ''{0}'' PDB procedure started with error exclude list: {1}",
								pdb, String.join(", ", script8LoopExcludeCodes)));

				List<String> script8PdbParameters = getDefaultScriptParameters(vdbConfiguration);
				// PDB$SEED is passed as PDB_SEED; every other name is passed exactly as printed.
				script8PdbParameters.add(replacePdbSeed(pdb));
				script8PdbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

				String script8PdbOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
						remoteRestoreScript8, script8PdbParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
				List<String> script8PdbExecutionErrors = getAnyErrorLines(script8PdbOutput, script8LoopExcludeCodes);
				if(!script8PdbExecutionErrors.isEmpty()) {
					throw new AgentException(MessageFormat.format(
							"Step #8 for PDB ''{0}'' failed with errors:\n" + "{1}." + "\nFull execution output:\n" + "{2}",
							pdb, StringUtils.join(script8PdbExecutionErrors, ";\n"), script8PdbOutput));
				}
				vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format(
						" =========== Oracle temp procedure for PDB ''{0}'' completed. Execution output:\n{1}", pdb,
						script8PdbOutput));
			}
			/* script 8 for pdb end */

			/* Script #10 start */
			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #10 Oracle restart with exclude codes: " + String.join(", ", script9ExcludeCodes));
			// Step #10 arguments: the four defaults, the acc_nid_target value ('/' when not
			// given), then db unique name. Steps #10 to #12 all check against the plain VDB list
			// held in script9ExcludeCodes.
			List<String> script10Parameters = getScript10Parameters(vdbConfiguration);
			script10Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script10Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript10, script10Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script10ExecutionErrors = getAnyErrorLines(script10Output, script9ExcludeCodes);
			if (!script10ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #10 failed with Oracle errors: \n{0}\nSQL output:\n{1}",
						StringUtils.join(script10ExecutionErrors, ";\n"), script10Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(MessageFormat.format(" =========== #10 Oracle restart completed.\nSQL output:\n{0}",
							script10Output));

			/* Script #10 end */

			//db_name alter
			vdbConfiguration.getVolumeStatus().addLogMessage(" #11 Oracle alter db_name started with exclude codes: "
					+ String.join(", ", script9ExcludeCodes));
			// Step #11 receives the new DB password and the major version. Like every argument,
			// the password is double-quoted and escaped by quoteShellArgument before it reaches
			// the shell.
			List<String> script11Parameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
			script11Parameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
			script11Parameters.add(String.valueOf(oracleVersion));
			script11Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script11Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript11, script11Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script11ExecutionErrors = getAnyErrorLines(script11Output, script9ExcludeCodes);
			if (!script11ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #11 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script11ExecutionErrors, ";\n"), script11Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #11 Oracle alter db_name completed. Execution output:\n"
							+ script11Output);

			vdbConfiguration.getVolumeStatus().addLogMessage(" Change Oracle User Password.");

			// With failOnError true, errors in chpwd.sh abort this sequence. The live rename flow
			// calls it with false and only warns.
			String chpwdScriptOutput = executeChpwdScript(vdbConfiguration, true);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().addLogMessage(" =========== Change Oracle User Password completed. Execution output:\n" + chpwdScriptOutput);
			/* Script 11 end */

			/* Script #12 start omf */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #12 Enable \"_omf\" started with exclude codes: "
					+ String.join(", ", script9ExcludeCodes));

			List<String> script12Parameters = getDefaultScriptParameters(vdbConfiguration);
			script12Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			String script12Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript12, script12Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script12ExecutionErrors = getAnyErrorLines(script12Output, script9ExcludeCodes);
			if (!script12ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #12 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script12ExecutionErrors, ";\n"), script12Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #12 Enable \"_omf\" completed. Execution output:\n" + script12Output);

			/* Script #12 end */

			String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
			// The chosen service name must start with the DST SID; see
			// extractServiceNameFromOutput. It is stored on the volume status for later use.
			String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
			vdbConfiguration.getVolumeStatus().setServiceName(serviceName);
			vdbConfiguration.getVolumeStatus()
					.addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));

			// Staged files are removed before db_started.flag is written. The flag is created as
			// the Oracle user, with the mount target path as its content.
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
			createSmallFileByCommandLineOnRemote(vdbConfiguration,
					MessageFormat.format("{0}/{1}", vdbFsPath, "db_started.flag"),
					vdbConfiguration.getMountConfiguration().getTarget());
			vdbConfiguration.getVolumeStatus().addLogMessage("Rman recovery scripts and start DB executed successfully.");
			// Wallet status is checked last, and only for a restored wallet. A closed wallet only
			// logs a warning, but an ORA- line in the status query throws into the catch and fails
			// the whole method.
			if (walletConfiguration != null) {
				verifyEncryptionWalletStatus(vdbConfiguration);
			}
		} catch (Exception e) {
			// Every failure, including AgentExceptions from the steps, is re-raised as one new
			// AgentException whose text carries the cause's message.
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
			throw new AgentException(
					MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
		} finally {
			if (vdbConfiguration.getVolumeStatus().isForceStop()) {
				Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
				fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
			}
		}

	}

    /**
     * Any ORA- line in the wallet status query throws. Exactly one ===wallet_status=== value equal
     * to OPEN, in any letter case, passes. No value, several values or another status log
     * ORA-28365 as a warning, and then wallet_root and tde_configuration are written to the debug
     * log. The finally block runs that dump even if logging the warning throws.
     */
    private void verifyEncryptionWalletStatus(VdbConfiguration vdbConfiguration) throws JSchException, IOException {
        log.debug("verifyEncryptionWalletStatus");
        String walletStatusSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(
                vdbConfiguration.getOracleVariables().toDatabaseVariables(),
                GenericCommandBuilder.selectWalletStatusCommand());
        String walletStatusSqlPlusOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), walletStatusSqlPlus,
                true, vdbConfiguration);
        List<String> sqlErrors = getOracleErrorLines(walletStatusSqlPlusOutput);
        if (!sqlErrors.isEmpty()){
            throw new AgentException(MessageFormat.format("Failed to retrieve wallet status. " +
                            "Oracle run command ({0}). Oracle errors: {1}",
                    walletStatusSqlPlus,
                    StringUtils.join(sqlErrors, "; ")
            ));
        }
        List<String> values = getWalletStatusLines(walletStatusSqlPlusOutput);
        if (values.size() == 1 && values.get(0).equalsIgnoreCase("OPEN")){
            log.debug("Wallet status is OPEN");
        } else{
            String errorMsg = "ORA-28365: wallet is not open, please check wallet configuration";
            try {
                log.error(errorMsg);
                vdbConfiguration.getVolumeStatus().addLogMessage(errorMsg, "WARNING");
            } finally {
                showWalletConfiguration(vdbConfiguration);
            }
        }
    }

    /**
     * SQL errors here are logged and never thrown, so this diagnostic can fail its caller only
     * through the SSH call itself.
     */
    private void showWalletConfiguration(VdbConfiguration vdbConfiguration) throws JSchException, IOException {
        log.debug("showWalletConfiguration");
        List<String> params = Arrays.asList("wallet_root", "tde_configuration");
        String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(
                vdbConfiguration.getOracleVariables().toDatabaseVariables(),
                GenericCommandBuilder.showParameterCommand(params));
        String sqlPlusCommandOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), sqlPlusCommand,
                true, vdbConfiguration);
        List<String> sqlErrors = getOracleErrorLines(sqlPlusCommandOutput);
        if (!sqlErrors.isEmpty()){
            log.error(MessageFormat.format("Failed to show parameters. Oracle run command ({0}). Oracle errors: {1}",
                    sqlPlusCommand,
                    StringUtils.join(sqlErrors, "; ")
            ));
        } else {
            log.debug(sqlPlusCommandOutput);
        }
    }

    /**
     * Uses only the first file name, so the list must not be empty. When that name already equals
     * the mount target, the method returns at once. Otherwise the new name is the old path minus
     * its first two folders, placed under the target: /u01/oradata/ORCL/bct.dbf with target
     * /mnt/vdb1 becomes /mnt/vdb1/ORCL/bct.dbf. The script is written to the system temp
     * directory, copied to the staging directory and uploaded, and all three copies go into the
     * removal lists.
     */
    private void renameAndEnableBlockChangeTrackingFlow(VdbConfiguration vdbConfiguration,
                                                        List<String> rmList, List<String> remoteRmList,
                                                        List<String> blockChangeTrackingFilename, String customTempDirectoryAbsolutePath,
                                                        String vdbScriptsDirectoryPath) throws IOException, InterruptedException, JSchException {
        if (Objects.equals(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget())) {
            return;
        }
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String fileName = Utils.generateRandomId(8) + ".acc";
        String renameBlockChangeTrackingFileScriptPath = MessageFormat.format("{0}/{1}", FileUtils.getTempDirectoryPath(), fileName);
        rmList.add(renameBlockChangeTrackingFileScriptPath);
        String renameBlockChangeTrackingFileScriptContent = renameBlockChangeTrackingFile(
                vdbConfiguration, renameBlockChangeTrackingFileScriptPath, blockChangeTrackingFilename.get(0), replaceFoldersFromLeftSideOfPath(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget(), 2));
        File scriptFile = new File(customTempDirectoryAbsolutePath, fileName);
        FileUtils.copyFile(new File(renameBlockChangeTrackingFileScriptPath), scriptFile);
        String remoteScriptFile = vdbScriptsDirectoryPath + File.separator + fileName;
        remoteRmList.add(remoteScriptFile);
        rmList.add(scriptFile.getAbsolutePath());
        connectionService.execScpCommand(vdbConfiguration.getSession(), scriptFile.getAbsolutePath(),
                remoteScriptFile);
        changePermissionsOnRemote(vdbConfiguration, remoteScriptFile);
        vdbConfiguration.getVolumeStatus().addLogMessage(
                "Oracle change tracking and log file alter started with exclude codes: " + fileName);
        String renameBlockChangeTrackingFileScriptOutput =
                executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh",
                        getSqlplusWrapperScriptParameters(vdbConfiguration, remoteScriptFile),
                        true, vdbConfiguration.getVolumeStatus().getLogs());
        vdbConfiguration.getVolumeStatus().addLogMessage(
                MessageFormat.format("Oracle change tracking  executed in {0}",
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        // An empty exclusion list makes excludeErrorCodes return every ORA- line, so any Oracle
        // error fails the rename. RMAN- and Linux lines are not checked here.
        List<String> renameBlockChangeTrackingFileScriptErrors = excludeErrorCodes(getOracleErrorLines(renameBlockChangeTrackingFileScriptOutput),
                Collections.emptyList());
        if (!renameBlockChangeTrackingFileScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute rename block change tracking files script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    renameBlockChangeTrackingFileScriptContent,
                    renameBlockChangeTrackingFileScriptOutput,
                    StringUtils.join(renameBlockChangeTrackingFileScriptErrors, ";\n")));
        }
    }

    /**
     * Generates a sqlplus script that mounts the database, renames the tracking file, then sleeps
     * 20 seconds through host. MessageFormat turns each '' into a single quote, so the statement
     * reads alter database rename file '<old>' to '<new>'. createFileByShell writes the file
     * locally and returns its content.
     */
    private String renameBlockChangeTrackingFile(VdbConfiguration vdbConfiguration, String scriptFilePath, String oldName, String newName) throws IOException, InterruptedException {
        String scriptFileContent = MessageFormat.format(
                "set lin 1234\n" +
                        "set linesize 1234\n" +
                        "set define off;\n" +
                        "startup mount;\n" +
                        "alter database rename file ''{0}'' to ''{1}'';\n" +
                        "host sleep 20; \n",
                oldName,
                newName
        );
        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
    }

    public void renameRmanLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException {
        // Brings up a clone of a live database. The steps are: run the rename script; write an
        // init file that points at the spfile; rewrite a temporary pfile; start nomount to
        // recreate the spfile; select the file names; restore the wallet; rename files and open;
        // run restore_script1_rman_restart.sh; change the password; set the service name. Staged
        // files are removed after success, in the catch, and in finally on a force stop.
        List<String> rmList = new ArrayList<>();
        List<String> remoteRmList = new ArrayList<>();

        String vdbTargetPath = vdbConfiguration.getMountConfiguration().getTarget();
        // Example: target /mnt/vdb1 and dataDir data give /mnt/vdb1/data, where the spfile is
        // expected once the rename script has run.
        String newSpfilePathInData = vdbTargetPath + "/" + dataDir;
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        try {

            // Only three scripts are uploaded up front. The remaining SQL scripts are generated
            // step by step, each with a random .acc name.
            File sqlPlusWrapperScript = copyResourceFile("oracle/sqlplus_wrapper.sh",
                    customTempDirectoryAbsolutePath, "sqlplus_wrapper.sh");

            String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
            remoteRmList.add(remoteSqlPlusWrapperScript);
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());
            connectionService.execScpCommand(vdbConfiguration.getSession(), sqlPlusWrapperScript.getAbsolutePath(),
                    remoteSqlPlusWrapperScript);
            changePermissionsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript);
            File renameScript1 = copyResourceFile("oracle/vdb/rename_script_1.sh",
                    customTempDirectoryAbsolutePath, "rename_script_1.sh");
            String renameScript1OnRemote = vdbScriptsDirectoryPath + File.separator + "rename_script_1.sh";
            remoteRmList.add(renameScript1OnRemote);
            rmList.add(renameScript1.getAbsolutePath());
            connectionService.execScpCommand(vdbConfiguration.getSession(), renameScript1.getAbsolutePath(),
                    renameScript1OnRemote);
            changePermissionsOnRemote(vdbConfiguration, renameScript1OnRemote);
            File restoreScript1RmanRestart = copyResourceFile("oracle/vdb/restore_script1_rman_restart.sh",
                    customTempDirectoryAbsolutePath, "restore_script1_rman_restart.sh");
            String restoreScript1RmanRestartRemote = vdbScriptsDirectoryPath + File.separator + "restore_script1_rman_restart.sh";
            remoteRmList.add(restoreScript1RmanRestartRemote);
            rmList.add(restoreScript1RmanRestart.getAbsolutePath());
            connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript1RmanRestart.getAbsolutePath(),
                    restoreScript1RmanRestartRemote);
            changePermissionsOnRemote(vdbConfiguration, restoreScript1RmanRestartRemote);

            // The source spfile must be the only spfile*.ora match under the target. Its parent
            // directory later becomes the last argument of restore_script1_rman_restart.sh.
            File spFile = findOnlyOneFileOnRemote(vdbConfiguration, vdbTargetPath, "spfile*.ora");
            String srcSpfileName = spFile.getName();
            vdbConfiguration.getVolumeStatus().addLogMessage("Found spfile: " + srcSpfileName)
                    .addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Execute rename script: " + renameScript1.getAbsolutePath());
            // Each cancellation check returns at once; the finally block then removes the files
            // collected in rmList and remoteRmList up to that point.
            if (startupIsCancelled(vdbConfiguration)) return;
            // The rename script's output is logged but never scanned for errors.
            String renameScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, renameScript1OnRemote,
                    getDefaultScriptParameters(vdbConfiguration), false, vdbConfiguration.getVolumeStatus().getLogs());
            vdbConfiguration.getVolumeStatus().addLogMessage("Rename script execution output:\n" + renameScriptOutput);
            vdbConfiguration.getVolumeStatus().markStepCompleted();

            // After the rename, exactly one spfile must be found under <target>/<dataDir>. That
            // name drives the init file, the temporary pfile and the nomount script.
            String spfileName = findOnlyOneFileOnRemote(vdbConfiguration, newSpfilePathInData, "spfile*.ora").getName();

            if (startupIsCancelled(vdbConfiguration)) return;
            // Places $ORACLE_HOME/dbs/init<DST SID>.ora, whose only line is
            // spfile=<target>/<dataDir>/<spfile name>.
            String oracleInitFilePath = createOracleInitFile(vdbConfiguration, vdbTargetPath, dataDir, spfileName);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Create Oracle init file: " + oracleInitFilePath);

            if (startupIsCancelled(vdbConfiguration)) return;
            // The temporary pfile gets a random .acc name in the target root. Both it and the SQL
            // script that generates it are registered for remote removal as soon as they are
            // created.
            String expectedPFileName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
            String expectedPFilePathRemote = MessageFormat.format("{0}/{1}",
                    vdbConfiguration.getMountConfiguration().getTarget(),
                    expectedPFileName);
            String sqlScriptPathRemote = createOracleTemporaryPFile(
                    vdbConfiguration, spfileName, dataDir, expectedPFilePathRemote);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Create Oracle temporary pfile: " + expectedPFilePathRemote);
            remoteRmList.add(sqlScriptPathRemote);
            remoteRmList.add(expectedPFilePathRemote);

            if (startupIsCancelled(vdbConfiguration)) return;
            // The SQL script creates the pfile from the spfile. Its text is then fetched with cat
            // and edited locally, the remote copy is deleted, and the edited version is uploaded
            // to the same path.
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPathRemote);
            String oraclePFileContent = connectionService.execSshCommand(vdbConfiguration.getSession(),
                    "cat " + expectedPFilePathRemote, true, vdbConfiguration);
            File oraclePFileLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, expectedPFileName));
            FileUtils.write(oraclePFileLocal, oraclePFileContent, Charsets.UTF_8);
            rmList.add(oraclePFileLocal.getAbsolutePath());
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" +
                    FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
            // With isFirstStart false, control file names get no counter suffix, and db_name is
            // rewritten only when its value already equals the DST SID ignoring case.
            replacePfileValues(oraclePFileLocal.getAbsolutePath(), vdbConfiguration,
                    dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(),
                    vdbConfiguration.getMountConfiguration().isRacToRac(), false);
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" +
                    FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(expectedPFilePathRemote));
            connectionService.execScpCommand(vdbConfiguration.getSession(), oraclePFileLocal.getAbsolutePath(),
                    expectedPFilePathRemote);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Pfile values replaced in " + expectedPFilePathRemote);

            if (startupIsCancelled(vdbConfiguration)) return;
            // Starts nomount from the edited pfile, recreates the spfile in <target>/<dataDir> and
            // disables _omf; see executeNoMountScript.
            executeNoMountScript(vdbConfiguration, spfileName, expectedPFilePathRemote, dataDir);
            vdbConfiguration.getVolumeStatus().markStepCompleted();
            if (startupIsCancelled(vdbConfiguration)) return;
            // Mounts the database, selects the online redo, data and temp file names, then shuts
            // down. The map keeps log, data and temp entries in that order, and the rename script
            // follows it.
            Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Found " + oracleFiles.get(DATAFILE_KEY).size() + " Oracle datafiles");
            if (startupIsCancelled(vdbConfiguration)) return;

            // restore the wallet
            WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);

            if (startupIsCancelled(vdbConfiguration)) return;
            // The startup and shutdown pair is requested because executeValuesSelect ended with a
            // shutdown immediate.
            if ( walletConfiguration != null &&
                    walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), true);
            }

            if (startupIsCancelled(vdbConfiguration)) return;
            // excludedErrorCodes serves restore_script1_rman_restart.sh. endBackupExcludeCodes
            // adds ORA-01142 for the rename-and-open script, which runs 'alter database end
            // backup'.
            List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
            List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
            endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
            executeAlterDatabaseAndServiceNameScript(vdbConfiguration, oracleFiles, dataDir, endBackupExcludeCodes);
            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVolumeStatus().addLogMessage("Execute nid with exclude codes: " + String.join(", ", excludedErrorCodes));

            List<String> restoreScript1RmanRestartParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
            // Arguments after the four defaults: nid target ('/' unless acc_nid_target is given),
            // db unique name, and the directory that held the source spfile.
            restoreScript1RmanRestartParameters.add(getNidTargetParam(vdbConfiguration).getValue());
            restoreScript1RmanRestartParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            restoreScript1RmanRestartParameters.add(spFile.getParent());
            String restoreScript1RmanRestartOutput =
                    executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, restoreScript1RmanRestartRemote,
                            restoreScript1RmanRestartParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

            List<String> restoreScript1RmanRestartExecutionErrors = getAnyErrorLines(restoreScript1RmanRestartOutput, excludedErrorCodes);
            if (!restoreScript1RmanRestartExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("restore_script1_rman_restart.sh failed with errors:\n{0}\nScript file execution output:\n{1}",
                        StringUtils.join(restoreScript1RmanRestartExecutionErrors, ";\n"),
                        restoreScript1RmanRestartOutput
                ));
            }

            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage(" restore_script1_rman_restart.sh script file completed");
            // With failOnError false, password script errors only add a warning in this flow.
            executeChpwdScript(vdbConfiguration, false);
            if (startupIsCancelled(vdbConfiguration)) return;

            String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
            if (startupIsCancelled(vdbConfiguration)) return;
            String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
            vdbConfiguration.getVolumeStatus().setServiceName(serviceName);
            vdbConfiguration.getVolumeStatus().
                    addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));
            vdbConfiguration.getVolumeStatus().markStepCompleted();
            vdbConfiguration.getVolumeStatus().addLogMessage("Rename rman live files and start DB executed successfully.");

            // Staged files are removed before the wallet check. Wallet status is verified only
            // when restoreWallet returned a configuration.
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
            if (Objects.nonNull(walletConfiguration)) {
                verifyEncryptionWalletStatus(vdbConfiguration);
            }

        } catch (Exception e) {
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
            throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''",
                    e.getMessage()));
        } finally {
            if (vdbConfiguration.getVolumeStatus().isForceStop()) {
                Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
                fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
            }
        }
    }

    /**
     * Writes a sqlplus script that sets wallet_root in the spfile and tde_configuration to FILE,
     * between 'startup mount;' and 'shutdown immediate;' when asked. Example: path
     * /u01/wallet/VDB1 gives alter system set wallet_root='/u01/wallet/VDB1' scope=spfile;. The
     * script is uploaded to the scripts directory, handed to the Oracle user and run through
     * sqlplus_wrapper.sh. Both copies are removed before the error check, so they are gone even
     * when the check throws.
     */
    private void executeUpdateWalletRootPath(VdbConfiguration vdbConfiguration, String walletRootPath, boolean doStartupAndShutdown) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String updateWalletRootName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String updateWalletRootPath = MessageFormat.format("{0}{1}",
                customTempDirectoryAbsolutePath, updateWalletRootName);
        String scriptFileContent = MessageFormat.format(
                "{0}" +
                        "alter system set wallet_root=''{1}'' scope=spfile;\n" +
                        "alter system set tde_configuration=''KEYSTORE_CONFIGURATION=FILE'' scope=both;" +
                        "{2}",
                doStartupAndShutdown ? "startup mount;\n" : "",
                walletRootPath,
                doStartupAndShutdown ? "\n shutdown immediate;" : ""
        );
        FileUtils.write(new File(updateWalletRootPath), scriptFileContent, Charsets.UTF_8);
        String updateWalletRootPathRemote = MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, updateWalletRootName);

        connectionService.execScpCommand(vdbConfiguration.getSession(), updateWalletRootPath,
                vdbScriptsDirectoryPath);
        changeOwnerOnRemote(vdbConfiguration, updateWalletRootPathRemote,
                vdbConfiguration.getOracleVariables().getOsUser(),
                vdbConfiguration.getOracleVariables().getOsUser());
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(
                vdbConfiguration, updateWalletRootPathRemote);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
        // ORA-01507 (database not mounted) and ORA-01109 (database not open) are tolerated on top
        // of the VDB list.
        excludeCodes.add("ORA-01507");
        excludeCodes.add("ORA-01109");
        vdbConfiguration.getVolumeStatus().
                addLogMessage(MessageFormat.format("Execute update wallet root path ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                        updateWalletRootPath, String.join(", ", excludeCodes)));
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
        String updateWalletRootScriptOutput =
                executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript,
                        sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
        vdbConfiguration.getVolumeStatus().addLogMessage(
                MessageFormat.format("Update wallet script executed in {0}",
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(updateWalletRootPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(updateWalletRootPathRemote));
        List<String> scriptErrors = getAnyErrorLines(updateWalletRootScriptOutput,
                excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute update wallet root path script. " +
                            "Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent,
                    updateWalletRootScriptOutput,
                    StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Takes the text before the first dot: '19.3.0.0.0' gives 19. A version without a dot, such as
     * '19', is rejected as malformed, and a non-numeric first part throws NumberFormatException.
     */
    private int getMajorDatabaseReleaseNumber(VdbConfiguration vdbConfiguration) throws AgentException {
        String oracleVersion = vdbConfiguration.getOracleVariables().getOracleVersion();
        String[] versionParts = oracleVersion.split("\\.");
        if (versionParts.length > 1) {
            return Integer.parseInt(versionParts[0]);
        } else {
            throw new AgentException(MessageFormat.format("OracleVersion ''{0}'' is malformed.", oracleVersion));
        }
    }

    /**
     * Returns the force-stop flag and logs a WARNING each time it finds the flag set.
     */
    private boolean startupIsCancelled(VdbConfiguration vdbConfiguration) {
        if (vdbConfiguration.getVolumeStatus().isForceStop())
            vdbConfiguration.getVolumeStatus().addLogMessage("StartVDB stopped because of forceStopVDB income request.", "WARNING");
        return vdbConfiguration.getVolumeStatus().isForceStop();
    }

    /**
     * Rewrites the pfile in place. Each line is dropped, replaced or kept; every replacement whose
     * key never appeared is then appended, and the file is written back. The built-in replacements
     * point the audit, create-file, online-log, diagnostic and recovery destinations into the
     * mount target. Advanced parameters are merged afterwards and win for the same key. Read and
     * write failures each become an AgentException naming the path.
     */
    private void replacePfileValues(String oraclePFilePath, VdbConfiguration vdbConfiguration,
                                    final String target, boolean isClusterDatabase, boolean isRacToRac,
                                    boolean isFirstStart) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        // Example: target /mnt/vdb1, DST SID VDB1 and a target argument of data give
        // *.audit_file_dest='/mnt/vdb1/admin/VDB1/adump' and
        // *.db_create_file_dest='/mnt/vdb1/data'.
        replaceMap.put("*.audit_file_dest",
                MessageFormat.format("*.audit_file_dest=''{0}/admin/{1}/adump''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_create_file_dest",
                MessageFormat.format("*.db_create_file_dest=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        target));
        replaceMap.put("*.db_create_online_log_dest_1",
                MessageFormat.format("*.db_create_online_log_dest_1=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        target));
        replaceMap.put("*.diagnostic_dest",
                MessageFormat.format("*.diagnostic_dest=''{0}''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        // db_unique_name is set to the DST SID, not to the configured db unique name that the
        // scripts receive as an argument.
        replaceMap.put("*.db_unique_name",
                MessageFormat.format("*.db_unique_name=''{0}''",
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_recovery_file_dest",
                MessageFormat.format("*.db_recovery_file_dest=''{0}/FRA''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        // log_archive_dest_10 is always written. The loop blanks every existing
        // *.log_archive_dest_<n> line before replaceMap is consulted, so this entry stays in the
        // map and is appended at the end.
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10", "*.log_archive_dest_state_10='ENABLE'");
        int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);
        // Versions 11 and below also lose these five keys. *.fal_server and *.log_archive_config
        // are removed for every version below as well, and listing a key twice does no harm.
        if (oracleVersion <= 11) {
            removeKeysList.add("*.fal_server");
            removeKeysList.add("*._deferred_log_dest_is_valid");
            removeKeysList.add("*.log_archive_config");
            removeKeysList.add("*.remote_listener");
            removeKeysList.add("*.pga_aggregate_limit");
        }
        // For a cluster source, cluster_database is forced to false and the source instance's own
        // lines are removed. Example: source SID ORCL1 removes ORCL1.instance_number and
        // ORCL1.thread.
        if (isClusterDatabase) {
            replaceMap.put("*.cluster_database", "*.cluster_database=false");
            removeKeysList.add("*.encrypt_new_tablespaces");
            removeKeysList.add("*.use_large_pages");
            removeKeysList.add("*.sql92_security");
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".instance_number");
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".thread");
        }
        removeKeysList.add("*.dg_broker_config_file1");
        removeKeysList.add("*.dg_broker_config_file2");
        removeKeysList.add("*.fal_server");
        removeKeysList.add("*.fal_client");
        removeKeysList.add("*.log_archive_config");
        replaceMap.put("*.dg_broker_start", "*.dg_broker_start=FALSE");
        // local_listener is kept only when an advanced parameter has exactly that name.
        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        // Called after the built-in entries, so an advanced parameter with the same key overwrites
        // them. A value of 'remove' adds to the same removal list.
        addOracleOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);

        // Cleared only when the file holds a valid recovery size line. Otherwise the default 10G
        // entry is added after the loop.
        boolean addDefaultDbRecoveryFileDestSize = true;

        List<String> lines = new ArrayList<>();
        File pfile = new File(oraclePFilePath);
        try (
                FileReader fileReader = new FileReader(pfile);
                BufferedReader pfileReader = new BufferedReader(fileReader);
        ) {
            // removeCommentFromTail cuts at the first '#', even one inside a quoted value. It
            // passes null through, and that ends the loop at end of file.
            String line;
            //trailing comments (#) are cut off while reading
            while ((line = removeCommentFromTail(pfileReader.readLine())) != null) {
                //*.control_files='/u03/oradata/LURKER129/LURKER129/control01.ctl','/u03/oradata/LURKER129/LURKER129/control02.ctl'
                String[] split = line.split("=");
                // Lines without '=' skip every rule and are kept unless blank. Keys are split[0]
                // trimmed and compared exactly, except for the log_archive_dest pattern, which
                // ignores case. Removal is tested before replacement, so a key on both lists is
                // dropped from the file, while its replacement stays in the map and is appended
                // after the loop.
                if (split.length >= 2) {
                    String key = split[0].trim();
                    if (key.matches("(?i)\\*\\.log_archive_dest_\\d+")) {
                        line = "";
                    } else if (removeKeysList.contains(key)) {
                        line = "";
                    } else if(!isRacToRac && line.contains(".__")) {
                        line = "";
                    } else if(!isRacToRac && isClusterDatabase && !key.startsWith("*.")) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        // remove consumes the entry, so only replacements that never matched a
                        // line are appended after the loop.
                        line = replaceMap.remove(key);
                    } else if (line.startsWith("*.control_files=")) {
                        //*.control_files='[ORG_DBFILE_PATH]/control01.ctl','/u04/oradata/[DBNAME]/[DBNAME]/control02.ctl'
                        line = changePathForMultipleFilesInParameterValue(line,
                                target, vdbConfiguration.getMountConfiguration().getTarget(), isFirstStart);
                    } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                        // Example: '*.db_recovery_file_dest_size=0G' is dropped and the default is
                        // appended; '=20G' is kept and the default is not added.
                        if(isValidDbRecoveryFileDestSize(line)) {
                            addDefaultDbRecoveryFileDestSize = false;
                        } else {
                            line = "";
                        }
                    } else if (line.startsWith("*.db_name")) {
                        // The old value loses its quotes before comparison. *.db_name='orcl' with
                        // DST SID vdb1 stays unchanged unless isFirstStart is true, in which case
                        // it becomes *.db_name='VDB1'.
                        String oldValue = split[1].replaceAll("'", "").trim();
                        String newValue = vdbConfiguration.getOracleVariables().getOracleDstSid().toUpperCase().trim();

                        if (isFirstStart || oldValue.equalsIgnoreCase(newValue)) {
                            line = MessageFormat.format("*.db_name=''{0}''", newValue);
                        }

                    }

                }
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            if(addDefaultDbRecoveryFileDestSize) {
                // replaceMap is a HashMap, so the appended lines come out in no fixed order.
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=" + DEFAULT_DB_RECOVERY_FILE_DEST_SIZE);
            }
            //Add key-value-s which not replaced in file
            lines.addAll(replaceMap.values());

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }

        // FileWriter truncates the file and uses the platform default charset. Every kept line is
        // followed by the platform line separator.
        try (
                FileWriter fileWriter = new FileWriter(pfile);
                BufferedWriter out = new BufferedWriter(fileWriter);
        ) {
            for (String s : lines) {
                out.write(s);
                out.newLine();
            }
            out.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }
    }

    /**
     * Accepts integers from 0 to 100 inclusive and returns them as text. '250', '-1', 'abc' and '
     * 20' with a leading space all fall back to '0', with a warning.
     */
    private String getEligibleJobQueueProcessesValue(String param) {
        try {
            int value = Integer.parseInt(param);
            if (value < 0 || value > 100) {
                log.warn("job_queue_processes value must be between 0 and 100");
                return DEFAULT_JOB_QUEUE_PROCESSES;
            } else {
                return String.valueOf(value);
            }
        } catch (NumberFormatException ex) {
            log.warn("job_queue_processes value {} is not integer", param);
            return DEFAULT_JOB_QUEUE_PROCESSES;
        }
    }

    /**
     * Skips parameters named exactly like a SpecialParameters constant and sorts the rest.
     * job_queue_processes, in any letter case, is range-checked. A value of 'remove', in any
     * letter case, puts *.<name> on the removal list. StringParameters names get a quoted value
     * and all others a raw one. Example: name N with value 500 gives *.N=500, or *.N='500' when N
     * is a StringParameters name. job_queue_processes defaults to 0 when not supplied.
     */
    private void addOracleOptionalParameters(VdbConfiguration vdbConfiguration, Map<String, String> replaceMap, List<String> removeKeysList) {

        // The exclusion test compares names with contains on exact strings, so it is
        // case-sensitive.
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values()).map(Enum::name).collect(Collectors.toList());
        List<String> stringParameters = Arrays.stream(StringParameters.values()).map(Enum::name).collect(Collectors.toList());
        vdbConfiguration.getVolumeStatus().addLogMessage("Exclude following parameters: " + StringUtils.join(excludeParameters, ", "), "DEBUG");

        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams().stream()
                .filter(advancedParam -> !excludeParameters.contains(advancedParam.getName()))
                .collect(Collectors.toList());
        boolean isJobQueueProcessParamAdded = false;
        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                if ("job_queue_processes".equalsIgnoreCase(advancedParam.getName())) {
                    String jobQueueProcessValue = getEligibleJobQueueProcessesValue(advancedParam.getValue());
                    replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + jobQueueProcessValue);
                    isJobQueueProcessParamAdded = true;
                } else if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = MessageFormat.format("*.{0}", advancedParam.getName());
                    removeKeysList.add(keyToRemove);
                    vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'null', it  will be removed from pfile parameters during parsing.", keyToRemove), "DEBUG");
                } else if (stringParameters.contains(advancedParam.getName())) {
                    replaceMap.put(
                            MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}=''{1}''", advancedParam.getName(), advancedParam.getValue())
                    );
                } else {
                    replaceMap.put(
                            MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}={1}", advancedParam.getName(), advancedParam.getValue())
                    );
                }
            }
        }
        if (!isJobQueueProcessParamAdded) {
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + DEFAULT_JOB_QUEUE_PROCESSES);
        }
    }

    /**
     * Null or blank lines are returned unchanged. Otherwise everything from the first '#' on is
     * removed.
     */
    private String removeCommentFromTail(String line) {
        if (StringUtils.isNotBlank(line) && line.contains("#")) {
            return line.substring(0, line.indexOf("#"));
        }
        return line;
    }

    /**
     * Rewrites element i of parameterFilesSplit in place. It drops the first
     * removeFoldersFromLeftSideOfOriginalPath segments of that path, plus the empty segment before
     * its leading '/', puts pathPrefixSplit in front, and wraps the result in single quotes.
     */
    private void replaceFoldersFromLeftSideOfPath(int removeFoldersFromLeftSideOfOriginalPath, String[] pathPrefixSplit, String[] parameterFilesSplit, int i) {
        String parameterFilePath = parameterFilesSplit[i];

        String[] oldPathSplitByParts = parameterFilePath.replaceAll("//", "/").split("/");

        if (oldPathSplitByParts.length > 0) {
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts,
                    removeFoldersFromLeftSideOfOriginalPath + 1,
                    oldPathSplitByParts.length);

            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            parameterFilesSplit[i] = MessageFormat.format("''{0}''", StringUtils.join(newPath, "/"));
        }
    }

    /**
     * Example with 2 folders removed: /u01/oradata/ORCL/redo01.log splits into '', u01, oradata,
     * ORCL and redo01.log. Copying from index 3 keeps ORCL/redo01.log, and prefix /mnt/vdb1 gives
     * /mnt/vdb1/ORCL/redo01.log. The +1 skips the empty segment from the leading slash, and '//'
     * is collapsed first. A path with fewer segments than that start index makes
     * Arrays.copyOfRange throw.
     */
    private String replaceFoldersFromLeftSideOfPath(String originalPath, String newDataPath,
                                                    int removeFoldersFromLeftSideOfOriginalPath) {
        String[] oldPathSplitByParts = originalPath.replaceAll("//", "/").split("/");
        String[] pathPrefixSplit = newDataPath.replaceAll("//", "/").split("/");

        if (oldPathSplitByParts.length > 0) {
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts,
                    removeFoldersFromLeftSideOfOriginalPath + 1,
                    oldPathSplitByParts.length);
            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            return StringUtils.join(newPath, "/");
        }
        return originalPath;
    }

    private String changePathForMultipleFilesInParameterValue(String wholeParameterLine, String dataDir,
                                                              String newPathPrefix, boolean addCounterToResultFilename) {
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];

        //parameterValue may contains multiple files path, so we split them up into array by delimiter ','
        String[] parameterFilesSplit = parameterValue.split(",");

        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");

            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                if(addCounterToResultFilename) {
                    oldFileName = MessageFormat.format("{0}_{1,number,#}", oldFileName, i + 1);
                }
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''",
                        newPathPrefix, dataDir, oldFileName);
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }

    /**
     * Valid means exactly one '=', a trimmed value that starts with a digit, and digits and dots
     * that are not all zeros. Example: '10G' passes, '0G' fails because its digits reduce to '0',
     * and '0.5G' passes.
     */
    private boolean isValidDbRecoveryFileDestSize(String line) {
        String[] lineSplit = line.split("=");
        return lineSplit.length == 2
                && StringUtils.isNotBlank(lineSplit[1])
                && lineSplit[1].trim().matches("\\d.*")
                && !lineSplit[1].replaceAll("[^\\d.]", "").trim().matches("0+");
    }

    /**
     * Looks for a wallet.path file under the mount target. Its first line is the source wallet
     * path, and an optional second line names the source; text other than a WalletSource name
     * throws from valueOf. A SQLNET or unnamed source needs exactly two files under
     * <target>/wallet, and a WALLET_ROOT source needs at least one. The destination replaces the
     * last path element with the db unique name: /u01/wallet/ORCL becomes /u01/wallet/VDB1.
     * Returns null when no restore happened.
     */
    private WalletConfiguration restoreWallet(VdbConfiguration vdbConfiguration) throws IOException, AgentException, JSchException {

        List<String> files = fileSystemService.remoteFindFiles(vdbConfiguration,
                vdbConfiguration.getMountConfiguration().getTarget(), "wallet.path");
        if (!CollectionUtils.isEmpty(files) && StringUtils.isNotBlank(files.get(0))) {
            String walletPathFile = files.get(0).trim();
            String[] fileContent = connectionService.execSshCommand(vdbConfiguration.getSession(), "cat " + walletPathFile, true, vdbConfiguration).split("\\n");
            String srcWalletPath = fileContent[0];
            WalletConfiguration.WalletSource walletSource = fileContent.length > 1 ?
                    WalletConfiguration.WalletSource.valueOf(fileContent[1].trim()) : null;
            List<String> walletFiles = fileSystemService.remoteFindFiles(vdbConfiguration,
                    vdbConfiguration.getMountConfiguration().getTarget() + "/wallet", "*");
            boolean sqlNetCase = walletFiles != null && walletFiles.size() == 2 && (walletSource == null || walletSource == WalletConfiguration.WalletSource.SQLNET);
            boolean walletRootCase = walletFiles != null && walletFiles.size() > 0 && WalletConfiguration.WalletSource.WALLET_ROOT.equals(walletSource);
            if (sqlNetCase || walletRootCase) {
                String srcWalletPathBase = srcWalletPath.substring(0, srcWalletPath.lastIndexOf("/") + 1);
                String dstWalletPath = srcWalletPathBase + vdbConfiguration.getOracleVariables().getDbUniqueName();
                // The matching restore script is uploaded to the target root, not to the scripts
                // directory. The wallet directory is set to mode 755 before the script runs.
                String scriptFileName = walletRootCase ? "restore_wallet_walletroot.sh":"restore_wallet_sqlnet.sh";
                //upload
                String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
                File restoreWalletScript = copyResourceFile(
                        "oracle/vdb/"+scriptFileName,
                        customTempDirectoryAbsolutePath,
                        scriptFileName);
                String remoteRestoreWalletScript =
                        vdbConfiguration.getMountConfiguration().getTarget() + File.separator + scriptFileName;
                connectionService.execScpCommand(vdbConfiguration.getSession(),
                        restoreWalletScript.getAbsolutePath(),
                        remoteRestoreWalletScript);
                changePermissionsOnRemote(vdbConfiguration, remoteRestoreWalletScript);
                changeAccessPermissionForDirectoryOnRemote(vdbConfiguration, "755",
                        vdbConfiguration.getMountConfiguration().getTarget() + "/wallet");

                vdbConfiguration.getVolumeStatus().markStepCompleted()
                        .addLogMessage("Execute rename script: " + restoreWalletScript.getAbsolutePath());
                // The script runs with the target and the destination path as its arguments and
                // the exit-code flag off. Its output is not checked, and both script copies are
                // removed in finally.
                try {
                    List<String> scriptParameters = new ArrayList<>();
                    scriptParameters.add(vdbConfiguration.getMountConfiguration().getTarget());
                    scriptParameters.add(dstWalletPath);
                    executeScriptAsUserWithDbParamsOnRemote(
                            vdbConfiguration,
                            remoteRestoreWalletScript,
                            scriptParameters,
                            false,
                            vdbConfiguration.getVolumeStatus().getLogs());
                } finally {
                    Utils.removeFileSilently(vdbConfiguration.getVolumeStatus(), restoreWalletScript.getAbsolutePath());
                    fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(remoteRestoreWalletScript));
                }
                return new WalletConfiguration(dstWalletPath, walletSource);
            }
        }
        return null;
    }

    /**
     * Selects only datafile names, each marked with ===datafile===, through sqlplus_wrapper.sh,
     * without mounting or shutting down. The local script path gets a second .acc suffix, while
     * the remote copy keeps one. Only ORA- lines are checked, with ORA-01109 tolerated, and an
     * empty datafile list throws. Both copies are removed in finally, whether or not the run
     * succeeds.
     */
    private Map<String, List<String>> executeDatafilesOnlySelect(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException, JSchException {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String selectDatafilesOnlyScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String localSqlScriptPath = MessageFormat.format("{0}/{1}.acc", customTempDirectoryAbsolutePath, selectDatafilesOnlyScriptName);
        String remoteSqlScriptPath = null;
        String selectDatafilesOnlyScriptContent;
        String selectDatafilesOnlyScriptOutput;
        List<String> excludedErrorCodes;
        try {
            selectDatafilesOnlyScriptContent = selectDatafilesOnlyCommand(vdbConfiguration, localSqlScriptPath);

            // Assigned only after the script file has been written, so a failure before this point
            // leaves it null for the finally block.
            remoteSqlScriptPath = vdbScriptsDirectoryPath + File.separator + selectDatafilesOnlyScriptName;
            connectionService.execScpCommand(vdbConfiguration.getSession(), localSqlScriptPath, remoteSqlScriptPath);

            //run the script through the remote sqlplus wrapper
            List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, remoteSqlScriptPath);
            excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
            excludedErrorCodes.add("ORA-01109");
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Select datafiles only script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})" , localSqlScriptPath, String.join(", ", excludedErrorCodes)));
            String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
            selectDatafilesOnlyScriptOutput = executeScriptAsUserWithDbParamsOnRemote(
                    vdbConfiguration,
                    remoteSqlPlusWrapperScript,
                    sqlplusWrapperScriptParameters,
                    false,
                    vdbConfiguration.getVolumeStatus().getLogs());
        } finally {
            Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(localSqlScriptPath));
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(remoteSqlScriptPath));
        }

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat
                .format("Select datafiles only script executed in {0}",
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> selectDatafilesOnlyScriptErrors = excludeErrorCodes(getOracleErrorLines(selectDatafilesOnlyScriptOutput),
                excludedErrorCodes);
        if (!selectDatafilesOnlyScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat
                    .format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                            selectDatafilesOnlyScriptContent, selectDatafilesOnlyScriptOutput,
                            StringUtils.join(selectDatafilesOnlyScriptErrors, ";\n")));
        }

        List<String> dataFiles =  getLines(selectDatafilesOnlyScriptOutput, ".*" + DATAFILE_KEY + ".*", DATAFILE_KEY);

        if (dataFiles.isEmpty()) {
            throw new AgentException("Select datafiles only script return no required data for datafiles");
        }

        // The map holds just the DATAFILE_KEY entry, which the rename script builder iterates.
        return new LinkedHashMap<String, List<String>>() {{
            put(DATAFILE_KEY, dataFiles);
        }};
    }

    /**
     * Writes ALTER DATABASE RENAME FILE statements into a local random .acc script, uploads it and
     * runs it through sqlplus_wrapper.sh. Its output is checked for RMAN-, ORA- and Linux lines
     * against excludeCodes. Building the script may already move datafiles on the agent host when
     * the rename settings are given. Both script copies are removed in finally.
     */
    private void renameAndAlterDatafiles(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> excludeCodes)
            throws AgentException, IOException, InterruptedException, JSchException {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";

        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        String sqlScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        // The directory and name are concatenated without a separator, so the staging directory
        // path has to end with one.
        String localSqlScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, sqlScriptName);
        String remoteSqlScriptPath = vdbScriptsDirectoryPath + File.separator + sqlScriptName;

        try {
            String alterDatafilesScriptContent = createFileWithAlterDatafilesOnlyCommands(vdbConfiguration, localSqlScriptPath, oracleFiles, dataDir);
            connectionService.execScpCommand(vdbConfiguration.getSession(), localSqlScriptPath, remoteSqlScriptPath);

            List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, remoteSqlScriptPath);

            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                    localSqlScriptPath,
                    String.join(", ", excludeCodes)));

            String alterDatafilesScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles executed in {0}",
                    Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

            List<String> alterDatafilesScriptErrors = getAnyErrorLines(alterDatafilesScriptOutput, excludeCodes);
            if(!alterDatafilesScriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to rename and  alter datafiles. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}", alterDatafilesScriptContent, alterDatafilesScriptOutput, StringUtils.join(alterDatafilesScriptErrors, ";\n")));
            }
        } finally {
            Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(localSqlScriptPath));
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(remoteSqlScriptPath));
        }
    }

    /**
     * Uses java.io.File, so rds_info.json must be visible in the mount target from the agent's own
     * file system. No SSH call is made.
     */
    public boolean isRdsSource(VdbConfiguration vdbConfiguration) {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        return rdsInfoFile.exists();
    }

    /**
     * Writes init<DST SID>.ora containing only spfile=<target>/<dataDir>/<spfile> and uploads it
     * to the target root. It then hands the file to the Oracle OS user and moves it into
     * $ORACLE_HOME/dbs as that user, replacing any existing file. Example: DST SID VDB1 yields
     * $ORACLE_HOME/dbs/initVDB1.ora. Only the local copy is removed here.
     */
    private String createOracleInitFile(VdbConfiguration vdbConfiguration, String vdbTargetPath, String dataDir, String oldSpfileName) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String initFileName = MessageFormat.format("init{0}.ora", vdbConfiguration.getOracleVariables().getOracleDstSid());
        String initFileNameRemotePath = MessageFormat.format(
                "{0}/dbs/{1}",
                vdbConfiguration.getOracleVariables().getOracleHome(),
                initFileName);

        String initFileContent = MessageFormat.format("spfile={0}/{1}/{2}", vdbTargetPath, dataDir, oldSpfileName);

        File initFileNameLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, initFileName));
        FileUtils.write(initFileNameLocal, initFileContent, Charsets.UTF_8);

        connectionService.execScpCommand(vdbConfiguration.getSession(), initFileNameLocal.getAbsolutePath(), vdbTargetPath);
        // The group is set to the OS user's name as well, which assumes a group of that name
        // exists.
        changeOwnerOnRemote(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbTargetPath, initFileName), vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        String mvCommand = MessageFormat.format(
                "mv -f {0}/{1} {2}",
                vdbTargetPath,
                initFileName,
                initFileNameRemotePath
        );
        String mvCommandAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOracleDstSid(), "", vdbConfiguration.getOracleVariables().getOracleHome(), mvCommand);
        connectionService.execSshCommand(vdbConfiguration.getSession(), mvCommandAsUserCommand, true, vdbConfiguration);
        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(initFileNameLocal.getAbsolutePath()));

        return initFileNameRemotePath;
    }

    /**
     * Builds a one-line 'create pfile ... from spfile ...' statement. It writes
     * expectedPFilePathRemote and reads the spfile at <target>/<dataDir>/<name>; in the pattern,
     * {3} is dataDir and {2} is the spfile name. The shell-escaped text goes through
     * Utils.changeBackAllEscapedCharacters before it is written. The script is uploaded to the
     * scripts directory and handed to the Oracle user, and its remote path is returned.
     */
    private String createOracleTemporaryPFile(VdbConfiguration vdbConfiguration, String oldSidFileName, String dataDir, String expectedPFilePathRemote) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        String sqlScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String sqlScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, sqlScriptName);
        String pFileContent = MessageFormat.format(
                "create pfile=''\\''''{0}''\\'''' from spfile=''\\''''{1}/{3}/{2}''\\'''';",
                expectedPFilePathRemote,
                vdbConfiguration.getMountConfiguration().getTarget(),
                oldSidFileName,
                dataDir
        );
        pFileContent = Utils.changeBackAllEscapedCharacters(pFileContent);

        FileUtils.write(new File(sqlScriptPath), pFileContent, Charsets.UTF_8);

        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        connectionService.execScpCommand(vdbConfiguration.getSession(), sqlScriptPath, vdbScriptsDirectoryPath);

        String sqlScriptPathRemote = MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, sqlScriptName);
        changeOwnerOnRemote(vdbConfiguration, sqlScriptPathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        return sqlScriptPathRemote;
    }

    /**
     * Runs an already uploaded SQL script through sqlplus_wrapper.sh. It fails on any RMAN-, ORA-
     * or Linux line outside the VDB list. Removing the script is left to the caller's lists.
     */
    private void executeOracleTemporaryPFileScript(VdbConfiguration vdbConfiguration, String sqlScriptFilePath)
            throws AgentException, IOException, JSchException {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        List<String> excludeCodes = getCopyOfAllExcludedErrorCodesForVdb();

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Execute Oracle temporary pfile script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                sqlScriptFilePath,
                String.join(", ", excludeCodes)));

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, sqlScriptFilePath);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";

        String createPfileOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format(
                "Oracle temporary pfile script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> errors = getAnyErrorLines(createPfileOutput, excludeCodes);

        if (!errors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute create pfile. Script output:\n{0}\nScript errors:\n{1}", createPfileOutput, StringUtils.join(errors, ";\n")));
        }

    }

    /**
     * Builds a script that mounts the database, with a pfile when one is given, and selects online
     * redo members, datafiles, tempfiles and db unique name, each prefixed by its marker. It then
     * sleeps 20 seconds and, when asked, shuts down. Example row:
     * ===datafile===/u02/oradata/ORCL/system01.dbf. The redo and datafile lists must both be
     * non-empty; the tempfile list may be empty.
     */
    private Map<String, List<String>> executeValuesSelect(VdbConfiguration vdbConfiguration, List<String> rmList, boolean shutdownImmediate, String pfilePath) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String selectFilesScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String selectFilesScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, selectFilesScriptName);
        String scriptFileContent = MessageFormat.format(
                "set lin 1234\n" +
                        "set linesize 1234\n" +
                        "set define off;\n" +
                        "startup mount{5};\n" +
                        "SELECT CONCAT(''\\''''{0}''\\'''', member) AS name FROM v\\$logfile where TYPE=''\\''''ONLINE''\\'''' \n" +
                        "UNION all \n" +
                        "SELECT CONCAT(''\\''''{1}''\\'''', name) FROM v\\$datafile \n" +
                        "UNION all \n" +
                        "SELECT CONCAT(''\\''''{2}''\\'''', name) FROM v\\$tempfile; \n" +
                        "SELECT CONCAT(''\\''''{3}''\\'''', db_unique_name) from v\\$database;\n" +
                        "host sleep 20; \n" +
                        "{4}",
                LOGFILE_KEY, DATAFILE_KEY, TEMPFILE_KEY, DB_UNIQUE_NAME_KEY,
                shutdownImmediate ? "shutdown immediate;" : "",
                StringUtils.isNotBlank(pfilePath) ? MessageFormat.format(" pfile=''\\''''{0}''\\''''\n", pfilePath) : ""
        );
        scriptFileContent = Utils.changeBackAllEscapedCharacters(scriptFileContent);

        FileUtils.write(new File(selectFilesScriptPath), scriptFileContent, Charsets.UTF_8);

        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String selectFilesScriptPathRemote = MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, selectFilesScriptName);
        connectionService.execScpCommand(vdbConfiguration.getSession(), selectFilesScriptPath, vdbScriptsDirectoryPath);
        changeOwnerOnRemote(vdbConfiguration, selectFilesScriptPathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, selectFilesScriptPathRemote);

        // The local script is registered in rmList and also removed directly below, as is the
        // remote copy, before any error is raised.
        rmList.add(selectFilesScriptPath);
        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();

        excludedErrorCodes.add("ORA-01109");

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                selectFilesScriptPath,
                String.join(", ", excludedErrorCodes)));

        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
        String selectFilesScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Select files script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> selectFilesScriptErrors = excludeErrorCodes(getOracleErrorLines(selectFilesScriptOutput), excludedErrorCodes);

        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(selectFilesScriptPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(selectFilesScriptPathRemote));

        if (!selectFilesScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}", scriptFileContent, selectFilesScriptOutput, StringUtils.join(selectFilesScriptErrors, ";\n")));
        }

        List<String> logFiles = getLines(selectFilesScriptOutput, ".*" + LOGFILE_KEY + ".*", LOGFILE_KEY);
        List<String> dataFiles = getLines(selectFilesScriptOutput, ".*" + DATAFILE_KEY + ".*", DATAFILE_KEY);
        List<String> tempFiles = getLines(selectFilesScriptOutput, ".*" + TEMPFILE_KEY + ".*", TEMPFILE_KEY);

        // The message names whichever list came back empty. The tempfile list is never required.
        if (logFiles.isEmpty() || dataFiles.isEmpty()) {
            throw new AgentException(MessageFormat.format("Select Oracle files script return no required data for {0} {1}",
                    logFiles.isEmpty() ? "logFiles" : "",
                    dataFiles.isEmpty() ? "dataFiles" : ""));
        }

        return new LinkedHashMap<String, List<String>>() {{
            put(LOGFILE_KEY, logFiles);
            put(DATAFILE_KEY, dataFiles);
            put(TEMPFILE_KEY, tempFiles);
        }};
    }

    private String createFileWithAlterDatafilesOnlyCommands(VdbConfiguration vdbConfiguration, String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
            throws AgentException, IOException, InterruptedException {
        StringBuilder scriptFileContent = new StringBuilder();

        for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
            for (String oldPath : oracleFilesEntry.getValue()) {
                if(StringUtils.isNotBlank(oldPath)) {
                    String newPath = changePathForMultipleFilesInValue(oldPath, dataDir, vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "");
                    if (oracleFilesEntry.getKey().equals(DATAFILE_KEY)
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {

                        newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
                    }
                    if (!oldPath.equalsIgnoreCase(newPath)) {
                        scriptFileContent.append(MessageFormat.format("ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n", oldPath, newPath));
                    }
                }
            }
        }

        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
    }

    /**
     * Works on the agent host's file system through java.nio. The rename-from setting is a regular
     * expression applied to the file name only. Example: /mnt/vdb1/data/users01.dbf with from '01'
     * and to '02' is moved to /mnt/vdb1/data/users02.dbf, replacing any file already there. A
     * missing source file throws; a path without '/' is returned unchanged and nothing moves.
     */
    private String renameFileAndChangeDatafileName(VdbConfiguration vdbConfiguration, String newPath) throws AgentException, IOException {
        int lastSlashIndex = newPath.lastIndexOf("/");
        if(lastSlashIndex!=-1) {
            Path fileToRename = Paths.get(newPath);

            if(!Files.exists(fileToRename)) {
                throw new AgentException(MessageFormat.format("Target datafile does not exist at expected path: {0}", fileToRename.toAbsolutePath()));
            }

            String fileName = newPath.substring(lastSlashIndex + 1);
            fileName = fileName.replaceAll(vdbConfiguration.getOracleVariables().getDatafileRenameFrom(), vdbConfiguration.getOracleVariables().getDatafileRenameTo());

            String filePath = newPath.substring(0, lastSlashIndex + 1);

            newPath = filePath + fileName;

            Path renamedFile = Files.move(fileToRename, Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);

            if(!Files.exists(renamedFile)) {
                throw new AgentException(MessageFormat.format("Cannot rename target datafile from ''{0}'' to ''{1}''", fileToRename.toAbsolutePath(), renamedFile.toAbsolutePath()));
            }
        }
        return newPath;
    }

    /**
     * Like the parameter-line variant, but works on a bare value and adds no counters. Example:
     * /u02/oradata/ORCL/system01.dbf with dataDir data and prefix /mnt/vdb1 gives
     * '/mnt/vdb1/data/system01.dbf', quotes included; callers strip them.
     */
    private String changePathForMultipleFilesInValue(String wholeParameterLine, String dataDir, String newPathPrefix) {
        String parameterValue = wholeParameterLine.replaceAll("'", "");
        String[] parameterFilesSplit = parameterValue.split(",");
        for(int i=0; i<parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            if(oldPathSplitByParts.length>0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
            }
        }
        return StringUtils.join(parameterFilesSplit, ",");
    }

    /**
     * Any output from the local create-file command counts as failure. On success the original,
     * still-escaped content is returned, and callers put it into their error messages.
     */
    private String createFileByShell(VdbConfiguration vdbConfiguration, String scriptFilePath, String scriptFileContent) throws AgentException, IOException {
        String createFileOutput = createFileByCommandLine(vdbConfiguration, scriptFilePath, scriptFileContent);
        if(StringUtils.isNotEmpty(createFileOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", scriptFilePath, createFileOutput));
        }
        return scriptFileContent;
    }

    /**
     * Generates the rename-and-open script and passes it through
     * Utils.changeBackAllEscapedCharacters. It writes the script locally, uploads it to the
     * scripts directory, hands it to the Oracle user and runs it through sqlplus_wrapper.sh. Both
     * copies are deleted before errors are evaluated. Any RMAN-, ORA- or Linux line outside
     * excludeCodes throws, quoting the script content and output.
     */
    private void executeAlterDatabaseAndServiceNameScript(VdbConfiguration vdbConfiguration,
                                                          Map<String, List<String>> oracleFiles,
                                                          String dataDir, List<String> excludeCodes)
            throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatabaseScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String alterDatabaseScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, alterDatabaseScriptName);

        String alterDatabaseScriptContent = generateAlterDatabaseCommand(vdbConfiguration, oracleFiles, dataDir);
        alterDatabaseScriptContent = Utils.changeBackAllEscapedCharacters(alterDatabaseScriptContent);

        FileUtils.write(new File(alterDatabaseScriptPath), alterDatabaseScriptContent, Charsets.UTF_8);

        String alterDatabasePathRemote = MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, alterDatabaseScriptName);
        connectionService.execScpCommand(vdbConfiguration.getSession(), alterDatabaseScriptPath, vdbScriptsDirectoryPath);

        changeOwnerOnRemote(vdbConfiguration, alterDatabasePathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatabasePathRemote);

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing alter database and service name script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                alterDatabaseScriptPath,
                String.join(", ", excludeCodes)));

        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";

        String alterDatabaseScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Alter database and service name script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatabaseScriptErrors = getAnyErrorLines(alterDatabaseScriptOutput, excludeCodes);

        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(alterDatabaseScriptPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(alterDatabasePathRemote));

        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute alter database Script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}", alterDatabaseScriptContent, alterDatabaseScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

    /**
     * Passes isLiveDb false, so the non-live path rules and the service_names and _omf settings
     * apply.
     */
    private String generateAlterDatabaseCommand(VdbConfiguration vdbConfiguration,
                                                Map<String, List<String>> oracleFiles, String dataDir) throws AgentException, IOException, InterruptedException {
        return generateAlterDatabaseCommand(vdbConfiguration, oracleFiles, dataDir, false);
    }

    /**
     * Builds the script in a fixed order: startup mount, renames, end backup, flashback off, open,
     * service_names and _omf, shutdown immediate, startup. RAC-to-RAC leaves out the first
     * startup, end backup, the service settings and the final startup. Live mode leaves out the
     * service settings and restarts in mount mode when the source and DST SIDs differ ignoring
     * case.
     */
    private String generateAlterDatabaseCommand(VdbConfiguration vdbConfiguration,
                                                Map<String, List<String>> oracleFiles, String dataDir, boolean isLiveDb) throws AgentException, IOException {
        boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();

        StringBuilder scriptFileContent = new StringBuilder();

        if(!isRacToRac) scriptFileContent.append("startup mount;\n");

        //rename files after clone
        for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
            for (String oldPath : oracleFilesEntry.getValue()) {

                // Example: a non-live /u02/oradata/ORCL/system01.dbf becomes
                // /mnt/vdb1/data/system01.dbf. /main_pool/a/ORCL/system01.dbf instead drops its
                // first two folders and becomes /mnt/vdb1/ORCL/system01.dbf.
                if (StringUtils.isNotBlank(oldPath)) {
                    //live db files and files under main_pool/secondary_pool are moved onto the target by dropping leading folders
                    String newPath = (!isLiveDb && !oldPath.startsWith("/main_pool/") && !oldPath.startsWith("/secondary_pool/"))? changePathForMultipleFilesInValue(oldPath, dataDir,
                            vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "") :
                            replaceFoldersFromLeftSideOfPath(oldPath, vdbConfiguration.getMountConfiguration().getTarget(), 2);

                    if (oracleFilesEntry.getKey().equals(DATAFILE_KEY) && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
                        newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
                    }

                    // If before and after renaming is same, then don't generate alter rename
                    if (!oldPath.equalsIgnoreCase(newPath)) {
                        scriptFileContent.append(MessageFormat.format("ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n", oldPath, newPath));
                    }
                }
            }
        }

        if(!isRacToRac) scriptFileContent.append("alter database end backup;\n");

        scriptFileContent.append("alter database flashback off;\n");

        scriptFileContent.append("alter database open;\n");

        if(!isRacToRac && !isLiveDb) {
            // Quotes and the \" around _omf are in shell-escaped form; the caller unescapes the
            // whole script before writing it.
            scriptFileContent.append(MessageFormat.format("alter system set service_names=''\\''''{0}''\\'''';\n", vdbConfiguration.getOracleVariables().getOracleDstSid()));
            scriptFileContent.append(MessageFormat.format("alter system set \\\"_omf\\\" = {0} scope=spfile;\n", "enabled"));
        }

        scriptFileContent.append("shutdown immediate;\n");

        //start up again, only in mount mode for a live db whose source and target SIDs differ
        if(!isRacToRac) {
            boolean isSrcAndDstSidsAreDifferent = !vdbConfiguration.getOracleVariables().getOracleSrcSid().equalsIgnoreCase(vdbConfiguration.getOracleVariables().getOracleDstSid());
            scriptFileContent.append(MessageFormat.format("startup{0};\n", isLiveDb && isSrcAndDstSidsAreDifferent ? " mount" : ""));
        }

        return scriptFileContent.toString();
    }

    /**
     * Executes 'chpwd.sh' script on remote host as target Oracle Instance Owner User.
     * 1. Copy 'chpwd.sh' local file to remote VDB scripts directory
     * 2. Change permissions on remote to make it executable
     * 3. Execute script with parameters as the a target Oracle Instance Owner User
     * 4. Report errors if any.
     *
     * @param vdbConfiguration Oracle VDB configuration (remote connection)
     * @param failOnError      fail on scripts error output.
     * @return Oracle chpwd.sh script output of execution as target Oracle Instance Owner User
     * @throws AgentException if error on copy script/execute/errors output.
     */
    public String executeChpwdScript(VdbConfiguration vdbConfiguration, boolean failOnError) throws AgentException, IOException, JSchException {
        // Arguments in order: DST SID, new DB password, Oracle home, db unique name, DB user. Each
        // is quoted by executeScriptAsUserWithDbParamsOnRemote. The full output is logged at INFO.
        // With failOnError false, error lines become a WARNING and the output is still returned.
        // The null checks in finally cover a failure that happens before either path is set.
        File chpwdScriptLocal = null;
        String chpwdScriptRemote = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp;
        String chpwdScriptOutput;
        try {
            //prepare parameters and execution info
            startTimestamp = new Timestamp(System.currentTimeMillis());
            List<String> chpwdExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
            vdbConfiguration.getVolumeStatus().addLogMessage("Execute change OraUserPassword with exclude codes: " + String.join(", ", chpwdExcludeCodes));

            chpwdScriptLocal = copyResourceFile("oracle/vdb/chpwd.sh", customTempDirectoryAbsolutePath, "chpwd.sh");
            chpwdScriptRemote = vdbScriptsDirectoryPath +  File.separator + "chpwd.sh";

            //copy scripts to remote
            connectionService.execScpCommand(vdbConfiguration.getSession(), chpwdScriptLocal.getAbsolutePath(), chpwdScriptRemote);

            //make script executable
            changePermissionsOnRemote(vdbConfiguration, chpwdScriptRemote);

            //Execute chpwd script
            List<String> chpwdScriptParameters = new ArrayList<>();
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getOracleHome());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUser());
            chpwdScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, chpwdScriptRemote, chpwdScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
            log.info("chpwdScriptOutput {}",chpwdScriptOutput);

            //check errors
            List<String> chpwdScriptExecutionErrors = getAnyErrorLines(chpwdScriptOutput, chpwdExcludeCodes);
            if (!chpwdScriptExecutionErrors.isEmpty()) {
                if (failOnError) {
                    throw new AgentException(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", chpwdScriptLocal.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput));
                }
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", chpwdScriptLocal.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput) , "WARNING");
            } else {
                vdbConfiguration.getVolumeStatus().addLogMessage("Oracle change OraUserPassword script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + chpwdScriptOutput);
            }
        } finally {
            if (chpwdScriptLocal != null)
                Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(chpwdScriptLocal.getAbsolutePath()));

            if (chpwdScriptRemote != null)
                fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(chpwdScriptRemote));
        }
        return chpwdScriptOutput;
    }

    /**
     * Get PID of this process by TCP port number
     *
     * @return PID of this process or exception if cannot find one.
     */
    public String getOwnJavaProcessesId(GiConfiguration configuration) throws Exception {
        // Runs the port lookup on the agent host through Utils.executeBashCommand, whereas
        // getOwnJavaProcessesIdOnLocalhost uses SSH. The exactly-one-line rule is the same.
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get own process ID by open TCP port {0,number,#} using command line: {1}", connectionPort, command));

        String commandOutput = Utils.executeBashCommand(command, configuration.getVolumeStatus().getLogs());
        if (StringUtils.isNotBlank(commandOutput)) {
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
            if (processList.size() == 1) {
                return processList.get(0);
            } else {
                throw new AgentException(MessageFormat.format("Expected only one PID to be found, but found {0}. {1}", processList.isEmpty() ? "none" : processList.size(), processList.isEmpty() ? "" : StringUtils.join(processList, ", ")));
            }
        } else {
            throw new AgentException("No process found. Expect exactly one.");
        }
    }

    /**
     * Runs a command that lists the processes having open files under the given directory.
     *
     * @param targetDirectory GI target directory
     * @return command output with the list of processes.
     */
    public String getListsOfProcessesFromOpenFiles(String targetDirectory, GiConfiguration configuration) throws Exception {
        // Runs on the agent host and records both the command and its full output in the volume
        // log.
        String listProcessesFromOpenFilesCommand = GenericCommandBuilder.buildListsOfProcessesFromOpenFilesCommand(targetDirectory);
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}", targetDirectory, listProcessesFromOpenFilesCommand));
        String commandOutput = Utils.executeBashCommand(listProcessesFromOpenFilesCommand, configuration.getVolumeStatus().getLogs());
        configuration.getVolumeStatus().addLogMessage("Command line output:\n" + commandOutput);
        return commandOutput;
    }

    /**
     * To unmount a share we first need to release all locks to the share. Typically this would be done by killing
     * processes accessing it.
     *
     * @param pid to kill
     */
    public String killProcess(String pid, GiConfiguration configuration) throws Exception {
        // Runs on the agent host and logs the command and its output. The output is returned for
        // the caller to judge.
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid);
        configuration.getVolumeStatus().addLogMessage("Executing kill processes using command line: " + killProcessCommand);
        String commandOutput = Utils.executeBashCommand(killProcessCommand, configuration.getVolumeStatus().getLogs());
        configuration.getVolumeStatus().addLogMessage("Kill processes command line output: " + commandOutput);
        return commandOutput;
    }

    /**
     * Change file/directory owner to the given user and group; '.sh' files are also made executable.
     *
     * @param configuration       configuration (remote connection params)
     * @param osUser              new owner user
     * @param osGroup             new owner group
     * @param fileOrDirectoryPath path to be changed (file or directory)
     * @throws AgentException if a command prints any output
     */
    public void changeOwnerForFileOrDirectoryOnLocalhost(BaseConfiguration configuration,
                                                         String osUser, String osGroup, String fileOrDirectoryPath) throws Exception {
        // Runs chown over SSH with the exit check on, and any output, even a warning, fails. Only
        // paths that end in .sh after trimming then get u+x, under the same any-output rule.
        String changeOwnerCommand = GenericCommandBuilder.changeOwnerCommand(osUser, osGroup, fileOrDirectoryPath);
        String outputChangeOwnerCommand = connectionService.execSshCommand(configuration.getSession(),
                changeOwnerCommand, true, configuration);
        if (StringUtils.isNotEmpty(outputChangeOwnerCommand)) {
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ", changeOwnerCommand, outputChangeOwnerCommand));
        }

        //if sh file, grant execution permission
        if (fileOrDirectoryPath.trim().endsWith(".sh")) {
            String grantExecutionPermissionsOutput = connectionService.execSshCommand(configuration.getSession(),
                    GenericCommandBuilder.buildGrantExecutionPermissionsCommand(fileOrDirectoryPath, "u+x"), true, configuration);
            if (StringUtils.isNotEmpty(grantExecutionPermissionsOutput)) {
                throw new AgentException(MessageFormat.format("Can not make file ''{0}'' executable. Command output: ''{1}'' ", fileOrDirectoryPath, grantExecutionPermissionsOutput));
            }
        }

    }

    /**
     * Executes Oracle 'restore_script_13_service_name.sh' script on VdbConfiguration host as a target Oracle Owner User.
     * 1. Prepare restore_script_13_service_name and copy it to remote VDB scripts directory
     * 2. Execute script with parameters as the a target Oracle Instance Owner User
     * 3. Return script output
     *
     * @param vdbConfiguration Oracle VDB configuration (remote connection)
     * @return script output of execution as target Oracle User
     * @throws AgentException if error on copy script/execute/errors output.
     */
    public String executeServiceNameScript(VdbConfiguration vdbConfiguration) throws AgentException, IOException, JSchException {
        // Arguments: Oracle home, DST SID, db unique name. Error lines outside the VDB exclusion
        // list fail the call. The output is returned for extractServiceNameFromOutput. The null
        // checks in finally cover failures that happen before the paths are set.
        File serviceNameScriptLocal = null;
        String serviceNameScriptRemote = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp;
        String serviceNameScriptOutput;
        try {
            //prepare parameters and execution info
            startTimestamp = new Timestamp(System.currentTimeMillis());
            vdbConfiguration.getVolumeStatus().addLogMessage("Execute update Service Name script with no exclude codes.");

            serviceNameScriptLocal = copyResourceFile("oracle/vdb/restore_script_13_service_name.sh", customTempDirectoryAbsolutePath, "restore_script_13_service_name.sh");
            serviceNameScriptRemote = vdbScriptsDirectoryPath +  File.separator + "restore_script_13_service_name.sh";

            //Copy scripts to remote and make script executable
            connectionService.execScpCommand(vdbConfiguration.getSession(), serviceNameScriptLocal.getAbsolutePath(), serviceNameScriptRemote);
            changePermissionsOnRemote(vdbConfiguration,serviceNameScriptRemote);

            List<String> scriptParameters = new ArrayList<>();

            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleHome());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

            //Execute service name script
            serviceNameScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,serviceNameScriptRemote, scriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
            List<String> scriptExecutionErrors = getAnyErrorLines(serviceNameScriptOutput, getCopyOfAllExcludedErrorCodesForVdb());
            if (!scriptExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", serviceNameScriptLocal.getAbsolutePath(), StringUtils.join(scriptExecutionErrors, "; "), serviceNameScriptOutput));
            }
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle update Service Name script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + serviceNameScriptOutput);
        } finally {
            if (serviceNameScriptLocal != null)
                Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(serviceNameScriptLocal.getAbsolutePath()));

            if (serviceNameScriptRemote != null)
                fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(serviceNameScriptRemote));
        }
        return serviceNameScriptOutput;
    }

    /**
     * Extract 'service_name' from the service name script output.
     *
     * @param serviceNameScriptOutput  Output of 'restore_script_13_service_name.sh' script execution.
     * @param vdbConfiguration configuration of VDB to clone
     * @return Oracle 'service_name' from '===service_name===' section
     * @throws AgentException if no 'service_name' found
     */
    private String extractServiceNameFromOutput(String serviceNameScriptOutput, VdbConfiguration vdbConfiguration) throws AgentException {
        // Prefers a value starting with '<dst sid>.' and falls back to any value starting with the
        // DST SID, comparing both in lower case. Example for DST SID VDB1: values 'vdb1x' and
        // 'VDB1.corp' yield 'VDB1.corp', with its case kept; values 'vdb1x' and 'other' yield
        // 'vdb1x'. No match throws, listing what was found.
        List<String> serviceNameList = getLines(serviceNameScriptOutput, ".*" + SERVICE_NAME_KEY + ".*", SERVICE_NAME_KEY);
        String searchMask = vdbConfiguration.getOracleVariables().getOracleDstSid().toLowerCase();

        String serviceName = serviceNameList.stream()
                .filter(StringUtils::isNotBlank).filter(s -> s.toLowerCase().startsWith(searchMask + ".")).findFirst()
                .orElse(null);
        if (null == serviceName) {
            serviceName = serviceNameList.stream()
                    .filter(StringUtils::isNotBlank).filter(s -> s.toLowerCase().startsWith(searchMask)).findFirst()
                    .orElseThrow(() -> new AgentException(MessageFormat.format("Select ''service_name'' did not return the required data. Found {0} {1}", serviceNameList.size(), serviceNameList.isEmpty() ? "" : String.join(", ", serviceNameList))));
        }
        return serviceName;
    }

    /**
     * Getter for "acc_nid_target" param.
     *
     * @param vdbConfiguration configuration of VDB to clone
     * @return "acc_nid_target" param or default value '/' if absent
     */
    private AdvancedParam getNidTargetParam(VdbConfiguration vdbConfiguration) {
        // Matches the name ignoring case. The '/' default is a new AdvancedParam and is not added
        // to the configuration.
        return vdbConfiguration.getAdvancedParams().stream().filter(advancedParam -> SpecialParameters.acc_nid_target.name().equalsIgnoreCase(advancedParam.getName())).findFirst().orElse(new AdvancedParam(SpecialParameters.acc_nid_target.name(), "/"));
    }

    /**
     * This method starts VDB in 'nomount' mode using the 'sqlplus_wrapper.sh' script on the remote host.
     * @param vdbConfiguration configuration of VDB/db.
     * @param spfileName spfile name path.
     * @param oracleTemporaryPFile Oracle parameter: ORACLE_TMP_PFILE
     * @param dataDir VDB data directory
     * @throws Exception in case of low level errors (file/s creation, execution Oracle startup nomount script)
     */
    private void executeNoMountScript(VdbConfiguration vdbConfiguration, String spfileName,String oracleTemporaryPFile, String dataDir) throws Exception {
        // Script order: nomount with the temporary pfile, create the spfile at
        // <target>/<dataDir>/<spfile> from that pfile, force a nomount restart, set _omf disabled
        // in the spfile, shut down. ORA-01507 is tolerated. Both script copies are removed before
        // errors are checked.
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String startupNoMountName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String startupNoMountPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, startupNoMountName);
        String scriptFileContent = MessageFormat.format("startup nomount pfile=''\\''''{0}''\\'''';\n" +
                        "create spfile=''\\''''{1}/{3}/{2}''\\'''' from pfile=''\\''''{0}''\\'''';\n" +
                        "startup nomount force;\n" +
                        "alter system set \\\"_omf\\\" = disabled scope=spfile;\n" +
                        "shutdown immediate;",
                                                        oracleTemporaryPFile,
                                                        vdbConfiguration.getMountConfiguration().getTarget(),
                                                        spfileName,
                                                        dataDir);
        scriptFileContent = Utils.changeBackAllEscapedCharacters(scriptFileContent);
        FileUtils.write(new File(startupNoMountPath), scriptFileContent, Charsets.UTF_8);

        String startupNoMountPathRemote =  MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, startupNoMountName);
        connectionService.execScpCommand(vdbConfiguration.getSession(), startupNoMountPath, vdbScriptsDirectoryPath);

        changeOwnerOnRemote(vdbConfiguration, startupNoMountPathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPathRemote);
        //exclude ORA-01507
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
        excludeCodes.add("ORA-01507");
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath +  File.separator + "sqlplus_wrapper.sh";
        String startupNoMountScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(startupNoMountPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(startupNoMountPathRemote));

        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute startup nomount script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}", scriptFileContent,startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Find only one file that matches regexFileFilter, searching searchPath recursively.
     *
     * @param searchPath       the path to search
     * @param regexFileFilter  regular expression  to search
     * @param vdbConfiguration database configuration (used for logging)
     * @return only one file or exception.
     * @throws AgentException Fail on absent or multiple files
     */
    public File findOnlyOneFileRecursivelyOnLocalhost(String searchPath, String regexFileFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        // Recurses through every subdirectory and matches the regular expression against file
        // names only. Zero matches throws, and more than one throws with every path listed.
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", regexFileFilter, searchPath));
        Collection<File> files = FileUtils.listFiles(new File(searchPath), new RegexFileFilter(regexFileFilter), DirectoryFileFilter.DIRECTORY);
        if (files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", regexFileFilter, searchPath));
        }
        if (files.size() > 1) {
            List<String> pathList = files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]", regexFileFilter, searchPath, StringUtils.join(pathList, " ; ")));
        }
        File file = files.stream().findFirst().get();
        vdbConfiguration.getVolumeStatus().addLogMessage("Search " + regexFileFilter + " found exactly one file: " + file.getAbsolutePath());
        return file;
    }

    /**
     * This method is used search only one file with {@code wildcardFilter} in {@code searchPath}
     * @param configuration vdb configuration
     * @param searchPath search directory on remote
     * @param wildcardFilter filter to search files in searchPath e.g. *.pem
     * @return filepath of found file
     * @throws AgentException if more than one file found or zero files found
     */
    public File findOnlyOneFileOnRemote(VdbConfiguration configuration, String searchPath, String wildcardFilter) throws AgentException {
        // The wildcard is passed to fileSystemService.remoteFindFiles. A null or empty result
        // throws, and so does a result with several files.
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));

        List<String> files = fileSystemService.remoteFindFiles(configuration, searchPath, wildcardFilter);
        if (files == null || files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else if (files.size() > 1) {
            List<String> pathnames = files.stream()
                    .map(File::new)
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());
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
        // Each parameter is double-quoted and escaped by quoteShellArgument, so a value containing
        // spaces or $ reaches the script as one literal argument. The command runs as the Oracle
        // OS user, with DST SID, Oracle home and db unique name given to the builder. A null logs
        // list skips the duration entry.
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        VdbOracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
        StringBuilder scriptCommandBuilder = new StringBuilder(remoteFileAbsolutePath);

        if (params != null) {
            for (String param : params) {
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
        // Same as the configuration variant, but the caller supplies user, SID and home, and no db
        // unique name is passed.
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(remoteFileAbsolutePath);

        if (params != null) {
            for (String param : params) {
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

    /**
     * Puts a backslash before each backslash, double quote, dollar sign and backtick, the
     * characters bash still interprets inside double quotes, then wraps the value in double
     * quotes. Example: a$b"c becomes "a\$b\"c". A null parameter becomes the text null through
     * String.valueOf.
     */
    private static String quoteShellArgument(String param) {
        return "\"" + String.valueOf(param).replaceAll("([\\\\\"$`])", "\\\\$1") + "\"";
    }

    /**
     * Returns the four defaults plus the acc_nid_target value. The caller appends db unique name
     * after it.
     */
    private List<String> getScript10Parameters(VdbConfiguration vdbConfiguration) {
        List<String> script10Parameters = getDefaultScriptParameters(vdbConfiguration);
        AdvancedParam nidTargetParam = getNidTargetParam(vdbConfiguration);
        script10Parameters.add(nidTargetParam.getValue());

        return script10Parameters;
    }

    /**
     * An exact, case-sensitive match; any other name is returned as is.
     */
    private String replacePdbSeed(String param) {
        if (param.equals("PDB$SEED")) {
            return "PDB_SEED";
        }
        return param;
    }

    /**
     * The datafile-only query with its marker prefix. It is written locally through
     * createFileByShell, which returns the still-escaped text for error messages.
     */
    private String selectDatafilesOnlyCommand(VdbConfiguration vdbConfiguration, String scriptFilePath) throws AgentException, IOException, InterruptedException {
        String scriptFileContent = MessageFormat.format(
                "set lin 1234\n" +
                        "set linesize 1234\n" +
                        "set define off;\n" +
                        "SELECT CONCAT(''\\''''{0}''\\'''', name) FROM v\\$datafile;\n",
                DATAFILE_KEY);

        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
    }

    /**
     * Uses only the property keys as codes and ignores the values, so a line 'ORA-01109='
     * contributes ORA-01109. A missing resource makes load fail; the list then keeps its previous
     * value, or becomes empty if it was never loaded.
     */
    private static void readCommonExcludedErrorCodesForGi() {
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("oracle/excluded_error_codes_gi.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);

            commonExcludedErrorCodesForGi = properties.keySet()
                    .stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());

        } catch (Exception ex) {
            log.error("Failed to load common excluded error codes properties file", ex);

            if (Objects.isNull(commonExcludedErrorCodesForGi)) {
                commonExcludedErrorCodesForGi = Collections.emptyList();
            }
        }
    }

    /**
     * Same as the GI loader, reading the VDB resource into the VDB common list.
     */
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

            if (Objects.isNull(commonExcludedErrorCodesForVdb)) {
                commonExcludedErrorCodesForVdb = Collections.emptyList();
            }
        }
    }

    /**
     * Re-reads the customer file at most once every ten seconds. The timestamp advances only after
     * a successful load, so a failing file is retried on every call, while the last good list, or
     * an empty one, stays in use.
     */
    private static void readCustomerExcludedErrorCodesForGi() {
        LocalDateTime now = LocalDateTime.now();

        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTimeForGi)
                || lastCustomerExcludedErrorCodesRetrievedTimeForGi.plusSeconds(10).isBefore(now)) {

            Properties properties = new Properties();

            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_GI))) {
                properties.load(reader);

                lastCustomerExcludedErrorCodesRetrievedTimeForGi = now;
                customerExcludedErrorCodesForGi = properties.keySet()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());

            } catch (Exception ex) {
                log.error("Failed to load customer excluded error codes properties file", ex);

                if (Objects.isNull(customerExcludedErrorCodesForGi)) {
                    customerExcludedErrorCodesForGi = Collections.emptyList();
                }
            }
        }
    }

    /**
     * Same refresh rules as the GI reader, applied to the VDB customer file and list.
     */
    private static void readCustomerExcludedErrorCodesForVdb() {
        LocalDateTime now = LocalDateTime.now();

        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTimeForVdb)
                || lastCustomerExcludedErrorCodesRetrievedTimeForVdb.plusSeconds(10).isBefore(now)) {

            Properties properties = new Properties();

            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE_VDB))) {
                properties.load(reader);

                lastCustomerExcludedErrorCodesRetrievedTimeForVdb = now;
                customerExcludedErrorCodesForVdb = properties.keySet()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());

            } catch (Exception ex) {
                log.error("Failed to load customer excluded error codes properties file", ex);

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
    public String createSmallFileByCommandLineOnRemote(VdbConfiguration vdbConfiguration, String scriptFilePath, String scriptFileContent) throws AgentException, JSchException, IOException {
        // Runs the create-file command as the Oracle OS user over SSH with the exit check on, and
        // returns its output. The start sequence ignores the return value when it writes
        // db_started.flag.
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
        // Runs the shutdown through sqlplus with the exit check off, then fails on any ORA- line
        // outside the VDB list. Every exception, including that AgentException, is wrapped again,
        // so callers see 'Failed to execute stop destination DB command' with the inner message
        // inside it.
        try {
            String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables().toDatabaseVariables(), GenericCommandBuilder.SHUTDOWN_DB_COMMAND);

            String output = connectionService.execSshCommand(vdbConfiguration.getSession(), sqlPlusCommand, false, vdbConfiguration);
            List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodesForVdb());

            if (!errors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to stop destination DB. Errors: ''{0}''", StringUtils.join(errors, "; ")));
            }
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to execute stop destination DB command. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Restore existed Oracle files by running the restore script on the remote host
     *
     * @param vdbConfiguration vdb configuration
     */
    public void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, JSchException {
        // The script goes to the remote temp directory, which the shell resolves as TMPDIR, else
        // TEMP, else TMP, else /tmp. It runs with DST SID, mount target, Oracle home and the
        // ACC_BACKUP_FOR_<last target segment> name that createCopyOfExistingOracleFiles uses. Its
        // output is logged but not checked.
        File restoreScriptLocal = null;
        String scriptRemoteFile = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        try {
            String tempDirectory = connectionService.execSshCommand(vdbConfiguration.getSession(), "echo ${TMPDIR:-${TEMP:-${TMP:-/tmp}}}", true, vdbConfiguration).trim();
            restoreScriptLocal = copyResourceFile("oracle/vdb/restore_oracle_files_copy.sh", customTempDirectoryAbsolutePath, "restore_oracle_files_copy.sh");
            scriptRemoteFile = tempDirectory + File.separator + "restore_oracle_files_copy.sh";
            connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScriptLocal.getAbsolutePath(), scriptRemoteFile);
            changePermissionsOnRemote(vdbConfiguration, scriptRemoteFile);

            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();

            List<String> scriptParameters = new ArrayList<String>() {{
                add(vdbConfiguration.getOracleVariables().getOracleDstSid());
                add(vdbConfiguration.getMountConfiguration().getTarget());
                add(vdbConfiguration.getOracleVariables().getOracleHome());
                add(backupDirectoryName);
            }};

            vdbConfiguration.getVolumeStatus().addLogMessage("Execute restore existed Oracle files " + restoreScriptLocal.getAbsolutePath());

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
        // Takes each output line as a PID and kills them in turn. Blank kill output counts as
        // success. Non-blank output and exceptions are logged with [IGNORE] and skipped, so one
        // process that cannot be killed does not stop the rest.
        String targetDirectory = configuration.getMountConfiguration().getTarget();

        String processListString = getListsOfProcessesFromOpenFilesOnRemote(targetDirectory, configuration);

        // Blank output means no process holds files open there.
        List<String> processList = StringUtils.isBlank(processListString) ? Collections.emptyList() : Arrays.asList(processListString.split("\\r?\\n"));
        if (!processList.isEmpty()) {
            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}", processList.size(), targetDirectory, StringUtils.join(processList, ", ")));

            for (String pid : processList) {
                configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
                try {
                    String killProcessCommandOutput = killProcessOnRemote(configuration, pid);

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
        // Kills the PMON PID found for the SID and then looks again. Kill output or a process that
        // is still present only adds a warning; only the lookups can throw. {0,number,#} prints
        // the PID without grouping, so 12345 rather than 12,345.
        VdbOracleVariables oracleVariables = vdbConfiguration.getOracleVariables();

        long oracleInstancePid = getOracleInstancePidOnRemote(vdbConfiguration, sid);
        if (oracleInstancePid > 0) {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Kill Oracle process {1,number,#}  ''{0}''.", sid, oracleInstancePid));
            String killProcessCommandOutput = killProcessOnRemote(vdbConfiguration, String.valueOf(oracleInstancePid));

            if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Cannot kill process. Command output: {0}", killProcessCommandOutput),
                        "WARNING");
            } else {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle process {0,number,#} for DB ''{1}'' was killed as ''{2}'' user.", oracleInstancePid, sid, oracleVariables.getOsUser()));
            }

            // A second full process scan; a positive PID here means the instance survived the
            // kill.
            if (getOracleInstancePidOnRemote(vdbConfiguration, sid) > 0) {
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Kill process command fail to stop Oracle process with PID: {0,number,#}. ''{1}'' DB is still alive.",
                                        oracleInstancePid, sid), "WARNING");
            }
        } else {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle instance for DB ''{0}'' is not found in Oracle processes.", sid));
        }
    }

    /**
     * Checks a mount end to end. It mounts over a new SSH session, requires mount details to be
     * found, then unmounts. The finally block re-checks the unmount, removes the directory and
     * disconnects, even when mounting fails.
     */
    public void validateServer(AgentServerValidationRequest request) throws Exception {
        MountConfiguration mountConfiguration = new MountConfiguration()
                .setMountOpt(request.getMountOpt())
                .setSource(request.getSource())
                .setTarget(request.getTarget());
        mountConfiguration.normaliseData();
        // Both preparation calls run before openSession, which then uses the decoded SSH
        // parameters.
        request.getSshParameters().decodeData();
        Session session = connectionService.openSession(request.getSshParameters());
        try {
            fileSystemService.createDirectoryAndMount(mountConfiguration, session, null, false);
            // A null result is treated as a failed mount and raises an AgentException naming
            // source and target.
            String mountedFilesystemPreCheck = fileSystemService.getMountDetails(mountConfiguration, session, true);
            if (mountedFilesystemPreCheck == null)
                throw new AgentException(MessageFormat.format("An Error during mounting {0} to {1}", request.getSource(), request.getTarget()));
            fileSystemService.unmount(session, mountConfiguration.getTarget(), true);
        } finally {
            fileSystemService.recheckUnmountAndRemoveDirectory(mountConfiguration, session);
            session.disconnect();
        }
    }

    /**
     * Opens its own session and runs the PDB query through sqlplus as the given user; any ORA-
     * line fails it. Every failure is logged and rethrown unchecked, and the session is
     * disconnected in finally.
     */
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

            // A new, discarded ArrayList receives the SSH log lines, because this request has no
            // volume status.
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
            // Blank names are dropped and the rest go into a TreeSet ordered by PDB name, so
            // results come back sorted and a repeated name is kept once.
            Set<OraclePdb> result = pdbNames.stream().filter(StringUtils::isNotBlank).map(OraclePdb::new).collect(Collectors.toCollection(() -> new TreeSet<OraclePdb>(Comparator.comparing(OraclePdb::getPdbName))));
            log.debug("Found {} pdb names: {}", result.size(), result);

            return result;
        } catch (Exception e) {
            log.error("Error during Golden Image creation occurred", e);
            throw new RuntimeException(e);
        } finally {
            if (session != null) {
                session.disconnect();
                log.debug("Session has been disconnected");
            }
        }
    }

}
