/*
 * Starts, stops and force-stops virtual databases on remote hosts over ssh, and runs Oracle
 * begin/end backup scripts. Each start or stop request is stored in an in-memory map keyed by
 * volume id. The long work runs on a shared thread pool, while callers poll the stored
 * VolumeStatus, which the background task keeps updating. A start has two stages. The prepare
 * stage opens the session, runs the checks, mounts the network disk and creates a temp directory.
 * The database stage applies ownership, runs the pre-script, recovers the database if a flag file
 * is found and runs the post scripts. A force stop can cancel a start still in progress by setting
 * the forceStop flag on that start's status, which the start's final block turns into STOPPED.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.DbBackupRequest;
import com.valnetra.cloud.agent.commons.model.DebugParameters;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.StringParameters;
import com.valnetra.cloud.agent.commons.model.VdbDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.VdbOracleVariables;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VDBService {
    private static final Logger log = LoggerFactory.getLogger(VDBService.class);
    /**
     * Number of polling rounds used both when waiting for a starting VDB to react to forceStop and
     * for each series of unmount attempts.
     */
    private final int attemptsToUnmount;
    /**
     * Seconds slept before every polling or unmount attempt. The longest wait of one series is
     * attempts times this value; for example, 5 attempts of 10 seconds give 50 seconds.
     */
    private final int waitPeriodBeforeRetryUnmountSec;
    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final GoldenImageService goldenImageService;
    private final ConnectionService connectionService;
    /**
     * Shared between request threads and executor threads, hence the concurrent map. Entries are
     * only added or replaced here (put by volume id), never removed by this class.
     */
    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();
    /**
     * At most 20 operations run at once; further start or stop tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);


    @Autowired
    public VDBService(ProcessService processService, FileSystemService fileSystemService,
                      GoldenImageService goldenImageService,
                      ConnectionService connectionService,
                      @Value("${vdb.attemptsToUnmount}") int attemptsToUnmount,
                      @Value("${vdb.waitPeriodBeforeRetryUnmountSec}") int waitPeriodBeforeRetryUnmountSec) {
        this.processService = processService;
        this.fileSystemService = fileSystemService;
        this.goldenImageService = goldenImageService;
        this.connectionService = connectionService;
        this.attemptsToUnmount = attemptsToUnmount;
        this.waitPeriodBeforeRetryUnmountSec = waitPeriodBeforeRetryUnmountSec;
    }

    /**
     * Returns null for an unknown volume id. Otherwise it refreshes the stored status from its
     * configuration and returns that same live object, not a snapshot.
     */
    public VolumeStatus getVolumeStatus(String vdbId) {
        VolumeStatus volumeStatus = null;
        BaseConfiguration configuration = vdbOperations.get(vdbId);
        if (configuration != null) {
            volumeStatus = configuration.getVolumeStatus();
            volumeStatus.updateDetails(configuration);
        }
        return volumeStatus;
    }

    public void startVdbCreation(VdbConfiguration configuration) {
        // The status is attached and stored before the task is queued, so a poll made right after
        // this method returns already finds an IN_PROGRESS entry.
        VolumeStatus volumeStatus = new VolumeStatus().setStatus(Status.IN_PROGRESS).setCreation(new Date());
        configuration.setVolumeStatus(volumeStatus);
        // A later start with the same volume id replaces the earlier entry, and the earlier status
        // can no longer be polled.
        vdbOperations.put(configuration.getVolumeId(), configuration);
        // The regex strips the first and last character of the version text, so a value printed as
        // "[x]" is logged as "x".
        volumeStatus.addLogMessage(MessageFormat.format("Dst Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", "")), "DEBUG");
        executor.execute(() -> {
            // ORACLE is the only type with a workflow; every other type falls to the default
            // branch.
            switch (configuration.getMountConfiguration().getVdbType()) {
                case ORACLE:
                    startOracleWorkflow(configuration);
                    break;
                default:
                    // The exception ends only the executor thread, so the status reports the error.
                    volumeStatus.setStatus(Status.ERROR).addLogMessage(MessageFormat.format("VDB type ''{0}'' is not supported", configuration.getMountConfiguration().getVdbType()), "ERROR");
                    throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Runs the command built for mode 777 on /main_pool/. The command is expected to print
     * nothing, so any non-empty output is treated as failure and raised as an AgentException,
     * which the prepare stage catches.
     */
    private void grantAccessToMainPoolDir(VdbConfiguration configuration) throws JSchException, IOException {

        String grantExecutionPermissionsOutput = connectionService.execSshCommand(configuration.getSession(), GenericCommandBuilder.buildGrantExecutionPermissionsCommand("/main_pool/", "777"), true, configuration);
        if (StringUtils.isNotEmpty(grantExecutionPermissionsOutput)) {
            throw new AgentException(MessageFormat.format("Can not make file ''{0}'' executable. Command output: ''{1}'' ", "/main_pool/", grantExecutionPermissionsOutput));
        }
    }


    /**
     * The prepare stage's catch only reports the error and closes the session, then returns. The
     * disk-unmount handling and the final status logic are in the second stage's catch and finally
     * blocks, which run only for errors raised after the prepare stage.
     */
    private void startOracleWorkflow(VdbConfiguration configuration) {
        VolumeStatus volumeStatus = configuration.getVolumeStatus();
        try {

            // create ssh session
            configuration.setSession(connectionService.openSession(configuration.getSshParameters()));

            // verify if oracle target db is already running on remote host
            if (processService.isOracleInstanceUpOnRemote(configuration, configuration.getOracleVariables().getOracleDstSid())) {
                // Aborts before anything is mounted. The return skips the second stage and its
                // finally block, so the session has to be closed right here.
                volumeStatus.setStatus(Status.ERROR).addLogMessage(MessageFormat.format("Oracle instance for SID ''{0}'' is already running! ", configuration.getOracleVariables().getOracleDstSid()), "ERROR");
                configuration.getSession().disconnect();
                configuration.setSession(null);
                return;
            }

            // For RAC-to-RAC mounts an advanced parameter named local_listener is rejected before
            // the disk is mounted.
            if (configuration.getMountConfiguration().isRacToRac() && configuration.getAdvancedParams().stream().anyMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
                volumeStatus.setStatus(Status.ERROR).addLogMessage("The 'local_listener' parameter is only applicable to single-node configuration and cannot be used for RAC configuration.", "ERROR");
                configuration.getSession().disconnect();
                configuration.setSession(null);
                return;
            }

            // The group must be stored before the second stage calls toDatabaseVariables, whose OS
            // group is used for the ownership change.
            configuration.getOracleVariables().setOsGroup(processService.getFirstGroupForUser(configuration));
            // After this call the disk counts as mounted. Later failures in this stage still reach
            // only the prepare-stage catch below.
            goldenImageService.mountZfsNetworkDiskAndCheckWritePermission(configuration, false);

            // set executable for users
            grantAccessToMainPoolDir(configuration);

            // The local temp directory created here is used by executeSqlPostScriptOracle and
            // removed in the second stage's finally block.
            String customTempDirectoryPath = Utils.createCustomTempDirectoryPath(configuration);

            volumeStatus
                    .addLogMessage(MessageFormat.format("{0} directories created", customTempDirectoryPath));

            // Percent 1 marks the end of the prepare stage.
            volumeStatus.setPercent(1).addLogMessage(configuration.getMountConfiguration().getSource() + " Zfs network disk mount completed.");
        } catch (Exception e) {
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            volumeStatus.setStatus(Status.ERROR).addLogMessage(message, "ERROR");
            log.error("error during startVdbCreation {}", message, e);
            // Details are refreshed here because this return bypasses the second stage's finally
            // block, which would otherwise do it.
            volumeStatus.updateDetails(configuration);
            if (configuration.getSession() != null) {
                configuration.getSession().disconnect();
                configuration.setSession(null);
            }
            return;
        }
        try {
            // change ownership to oracle owner
            VdbDatabaseConfiguration databaseVariables = configuration.getOracleVariables().toDatabaseVariables();
            // The target directory is handed to the database OS user and group so the database
            // processes can use the mounted files.
            processService.changeOwnerOnRemote(configuration, configuration.getMountConfiguration().getTarget(), databaseVariables.getOsUser(), databaseVariables.getOsGroup());


            // Only logs a broadcast error for a bad PostSql script. IOException or JSchException
            // from the ssh calls still propagate into this stage's catch.
            verifyPostSqlScriptIfDefined(configuration);

            // execute preOsScript
            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", configuration, false);
            String sshUser = configuration.getSshParameters().getUser();
            String logPath = MessageFormat.format("{0}/logs", configuration.getMountConfiguration().getTarget());
            // Removing and then recreating the logs directory as the ssh user gives each start an
            // empty directory owned by that user; the scripts directory below follows the same
            // steps.
            fileSystemService.removeRemoteFilesSilently(configuration, Collections.singletonList(logPath));
            processService.createDirectoryAsUser(configuration, logPath, sshUser);
            //directory for scripts
            String scriptPath = MessageFormat.format("{0}/scripts", configuration.getMountConfiguration().getTarget());
            fileSystemService.removeRemoteFilesSilently(configuration, Collections.singletonList(scriptPath));
            processService.createDirectoryAsUser(configuration, scriptPath, sshUser);

            volumeStatus.addLogMessage(MessageFormat.format("{0}/logs and {0}/scripts directories created", configuration.getMountConfiguration().getTarget()));

            //identify oracle version
            identifyOracleVersion(configuration);
            // The destination SID also serves as the DB unique name, which
            // getSqlplusWrapperScriptParameters passes to the post-script wrapper.
            configuration.getOracleVariables().setDbUniqueName(configuration.getOracleVariables().getOracleDstSid());

            List<String> flagFiles = fileSystemService.remoteFindFiles(configuration, configuration.getMountConfiguration().getTarget(), "*.flag");
            // Exactly zero or one flag file is allowed; null is treated like several and fails
            // through the catch block below, which unmounts the disk. With zero flags no recovery
            // runs, and the workflow goes straight to the post scripts.
            if (flagFiles == null || flagFiles.size() > 1) {
                throw new AgentException("Found more than one flag file: " + StringUtils.join(flagFiles, " ; "));
            } else if (!flagFiles.isEmpty()) {
                String dataDir;
                // File is used only to take the name part of the remote path for the switch below.
                File flagFile = new File(flagFiles.get(0));
                // The data directory is relative to the mount target; with target /mnt/v1 the
                // recovery steps read /mnt/v1/DB.
                dataDir = "DB";
                volumeStatus.addLogMessage(flagFile.getName() + " flag file found. set dataDir to " + dataDir);

                // A flag file whose name matches no case skips recovery and continues to the post
                // scripts.
                switch (flagFile.getName()) {
                    case "rman_rac_recovery.flag":
                        configuration.getOracleVariables().setClusterDatabase(true);
                        // RAC recovery continues with the rman recovery steps below
                    case "rds_rman_recovery.flag":
                    // The name check is needed because rds_rman_recovery.flag also falls through
                    // to this point and must not set standby mode.
                    case "rman_standby_recovery.flag":
                        if ("rman_standby_recovery.flag".equals(flagFile.getName())) {
                            configuration.getOracleVariables().setStandby(true);
                        }
                    case "rman_recovery.flag":
                        // Recovery reports 11 total steps, while the db_started path reports 9.
                        volumeStatus.setTotalSteps(11).addLogMessage("Execute rman recovery scripts & start DB");
                        // The source SID is taken from the init*.ora file in the data directory.
                        // The db_started path below searches for spfile*.ora instead.
                        processService.findAndInitializeSrcOracleSid(configuration, configuration.getMountConfiguration().getTarget() + "/" + dataDir, "init*.ora");

                        // The source lock file is removed only when source and target hosts
                        // differ.
                        if (!configuration.isTheSameHost()) {
                            processService.removeSrcLockFile(configuration);
                        }
                        // These copies are what restoreExistedOracleFiles puts back in stopVdb and
                        // forceStopVDB.
                        processService.createCopyOfExistingOracleFiles(configuration);

                        processService.rmanRecoveryAndStartDB(configuration, dataDir);
                        break;
                    case "db_started.flag":
                        volumeStatus.setTotalSteps(9).addLogMessage("Execute rename rman live files & start DB.");
                        processService.findAndInitializeSrcOracleSid(configuration, configuration.getMountConfiguration().getTarget() + "/" + dataDir, "spfile*.ora");
                        if (!configuration.isTheSameHost()) {
                            processService.removeSrcLockFile(configuration);
                        }
                        processService.createCopyOfExistingOracleFiles(configuration);
                        processService.renameRmanLiveDatabaseFilesAndStartDB(configuration, dataDir);
                        break;
                }
            }

            //execute script defined in SqlPostScript
            executeSqlPostScriptOracle(configuration);

            // execute script defined in PostOsScript
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", configuration, true);
        } catch (Exception e) {
            log.error("Error during Oracle database start occurred", e);
            // With the no_umount debug option the disk stays mounted and only a warning is logged;
            // otherwise advancedUnmount writes its progress into the same log list.
            if (Utils.umountDisabled(configuration)) {
                volumeStatus.addLogMessage(MessageFormat.format("Disk unmount is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name()), "WARNING");
            } else {
                goldenImageService.advancedUnmount(configuration, volumeStatus.getLogs());
            }

            // ERROR is set after the unmount attempt, so the finally block below keeps it and does
            // not turn it into UP.
            volumeStatus.setStatus(Status.ERROR).addLogMessage("Error during Oracle database start occurred:" + e.getMessage(), "ERROR");
        } finally {
            // Runs on every exit path, so the ssh session and local temp directory are always
            // released.
            if (configuration.getSession() != null) {
                configuration.getSession().disconnect();
                configuration.setSession(null);
            }
            Utils.removeCustomTempDirectoryPath(configuration);

            // forceStop is set by cancelStartingDBAndAwaitWithRetry on another thread. STOPPED is
            // the status that method waits for. Otherwise only IN_PROGRESS becomes UP, and an
            // ERROR set above stays.
            if (volumeStatus.isForceStop()) {
                volumeStatus.setStatus(Status.STOPPED);
            } else {
                if (volumeStatus.getStatus() == Status.IN_PROGRESS) {
                    volumeStatus.setStatus(Status.UP);
                }
            }
            volumeStatus.updateDetails(configuration);
        }
    }

    private void identifyOracleVersion(VdbConfiguration vdbConfiguration) throws AgentException {
        // The version stored here is read by later recovery and script steps through the Oracle
        // variables.
        String oracleVersion = getOraVersion(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleHome(), vdbConfiguration.getOracleVariables().getOsUser());
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("The Oracle version was identified as ''{0}''", oracleVersion));
        vdbConfiguration.getOracleVariables().setOracleVersion(oracleVersion);
    }

    /**
     * Reports a broadcast error if the PostSqlScript parameter is defined but the file does not exist, is empty
     * or its last non-blank line does not end with '/'. The workflow itself continues.
     *
     * @param vdbConfiguration vdb configuration
     * @throws IOException  on ssh operation failure
     * @throws JSchException on ssh session failure
     */
    private void verifyPostSqlScriptIfDefined(VdbConfiguration vdbConfiguration) throws IOException, JSchException {
        // Null means no PostSql script is configured, and nothing is checked.
        AdvancedParam postSqlScriptPathParameter = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        if (postSqlScriptPathParameter != null) {
            try {
                String postSqlScriptPath = postSqlScriptPathParameter.getValue().trim();
                // Existence and content are both checked over ssh on the remote host, where the
                // script runs.
                if (!"TRUE".equals(connectionService.execSshCommand(vdbConfiguration.getSession(), "test -f " + quoteShellArgument(postSqlScriptPath) + " && echo 'TRUE' || echo 'FALSE'", true, vdbConfiguration).trim())) {
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file does not exist", postSqlScriptPath));
                }
                String postSqlScriptContent = connectionService.execSshCommand(vdbConfiguration.getSession(), "cat " + quoteShellArgument(postSqlScriptPath), true, vdbConfiguration);
                // String.split drops trailing empty strings. Content made only of line breaks
                // yields an empty list. Empty content yields one empty line, which then fails the
                // '/' check.
                List<String> postSqlScriptLines = Arrays.asList(postSqlScriptContent.split("\\r?\\n"));
                if (postSqlScriptLines.isEmpty()) {
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should not be empty", postSqlScriptPath));
                }
                // The loop walks back over blank lines but never past the first element. For lines
                // ["select 1;", "/", "", "  "] it checks index 3, then 2, then stops at "/", which
                // passes.
                int backwardPointer = 1;
                String lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer);
                for (; StringUtils.isBlank(lastLine) && postSqlScriptLines.size() > backwardPointer; backwardPointer++, lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer)) {}

                if (!lastLine.trim().endsWith("/")) {
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should end with ''/''", postSqlScriptPath));
                }
            } catch (AgentException e) {
                // Only AgentException is turned into a broadcast log entry; the start workflow
                // then goes on.
                vdbConfiguration.getVolumeStatus().addLogMessage(e.getMessage(), "ERROR", "BROADCAST");
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal word; a'b becomes 'a'\''b'.
     */
    private static String quoteShellArgument(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Sets forceStop on the starting VDB's status and polls it. Every round sleeps before
     * checking, so at least one full period passes even if the start has already ended.
     */
    private void cancelStartingDBAndAwaitWithRetry(VdbConfiguration vdbConfiguration, VdbConfiguration stoppingVDB) throws InterruptedException, AgentException {
        vdbConfiguration.getVolumeStatus().setForceStop(true);
        // The name is used only in the messages: the destination SID for Oracle, otherwise the
        // Postgres cluster name.
        String dbName = vdbConfiguration.getMountConfiguration().isOracle() ? vdbConfiguration.getOracleVariables().getOracleDstSid() : vdbConfiguration.getPostgresVariables().getClusterName();
        int waitAttemptsLeft = attemptsToUnmount;
        do {
            TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
            waitAttemptsLeft--;
        } while (vdbConfiguration.getVolumeStatus().getStatus() == Status.IN_PROGRESS && waitAttemptsLeft > 0);
        // A counter at zero means every polling round was used.
        if (waitAttemptsLeft <= 0) {
            stoppingVDB.getVolumeStatus().addLogMessage(MessageFormat.format("No changes in startVDB status after forceStop for starting DB ''{0}'' after {1} seconds.", dbName, attemptsToUnmount * waitPeriodBeforeRetryUnmountSec), "WARNING");
        } else if (vdbConfiguration.getVolumeStatus().getStatus() != Status.STOPPED) {
            stoppingVDB.getVolumeStatus().addLogMessage(MessageFormat.format("Expect STOPPED status for ''{0}'' startVDB process but actual is:  ''{1}''", dbName, vdbConfiguration.getVolumeStatus().getStatus().name()), "WARNING");
        } else {
            // Elapsed seconds are the rounds used times the period; with 5 attempts, 3 left and 10
            // seconds, this logs 20.
            stoppingVDB.getVolumeStatus().addLogMessage(
                    MessageFormat.format("Background process startVDB ''{0}'' reported ''{1}'' status after {2} seconds. ", dbName, vdbConfiguration.getVolumeStatus().getStatus().name(),
                            (attemptsToUnmount - waitAttemptsLeft) * waitPeriodBeforeRetryUnmountSec));
        }
    }

    /**
     * Each round sleeps, runs the unmount and then asks for mount details; null details mean the
     * target is no longer mounted. It returns whether the final check finds the filesystem gone.
     */
    private boolean unmountWithRetry(BaseConfiguration configuration) throws Exception {
        int waitAttemptsLeft = attemptsToUnmount;
        VolumeStatus vdbStatus = configuration.getVolumeStatus();
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        String mountDetails;
        do {
            TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
            String unmountOutput = fileSystemService.unmount(configuration, configuration.getMountConfiguration().getTarget(), false);
            mountDetails = fileSystemService.getMountDetails(configuration, true);
            if (mountDetails != null) {
                // The attempt number counts from 1: with 5 attempts and 5 left, this is attempt 1
                // of 5.
                vdbStatus.addLogMessage(MessageFormat.format("Attempt {0} of {1} - Filesystem cannot be unmounted. Unmount command output: ''{2}''. Current mount details: ''{3}'' ",
                        attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, unmountOutput, mountDetails));
            } else {
                vdbStatus.addLogMessage(MessageFormat.format("Filesystem ''{0}'' unmounted successfully after {1} of {2} attempts in {3} seconds.", mountConfiguration.getSource(),
                        attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, (attemptsToUnmount - waitAttemptsLeft + 1) * waitPeriodBeforeRetryUnmountSec));
                // The directory is removed only after a successful unmount. The loop then ends,
                // because the details are null.
                fileSystemService.recheckUnmountAndRemoveDirectory(configuration);
            }
            waitAttemptsLeft--;
        } while (mountDetails != null && waitAttemptsLeft > 0);

        // The mount list is read once more, so the result reflects the state after the last
        // attempt.
        mountDetails = fileSystemService.getMountDetails(configuration, true);
        if (mountDetails == null) {
            // The counter was already decremented after the last attempt, so the difference is
            // the number of attempts made.
            vdbStatus.addLogMessage(MessageFormat.format("NFS ''{0}'' successfully unmounted from directory ''{1}'' in {2} attempt(s) to unmount it.", mountConfiguration.getSource(), mountConfiguration.getTarget(), attemptsToUnmount - waitAttemptsLeft));
            return true;
        } else {
            // Returning false lets forceStopVDB kill processes holding open files and try a second
            // series.
            vdbStatus.addLogMessage(MessageFormat.format("NFS ''{0}'' mounted under directory ''{1}'' is still in mount list after {2} attempts to unmount it.", mountConfiguration.getSource(), mountConfiguration.getTarget(), attemptsToUnmount - waitAttemptsLeft), "WARNING");
            return false;
        }
    }

    private VdbConfiguration getVdbByMountConfigurations(VdbConfiguration requestVdbConfiguration) {
        // Matches by MountConfiguration.equals. If several stored operations match, the first one
        // the map iterates over is returned; null if none matches.
        return vdbOperations.values().stream().filter(vdbConfiguration -> vdbConfiguration.getMountConfiguration().equals(requestVdbConfiguration.getMountConfiguration())).findFirst().orElse(null);

    }

    /**
     * Runs the script given by the PostSqlScriptPath advanced parameter on the remote host through
     * the sqlplus wrapper script and logs the result with any errors found in its output.
     *
     * @param vdbConfiguration vdb configuration
     * @throws IOException    on file operation failure
     * @throws AgentException on script execution failure
     * @throws JSchException  on ssh session failure
     */
    public void executeSqlPostScriptOracle(VdbConfiguration vdbConfiguration) throws IOException, AgentException, JSchException {
        // The temp directory is expected to exist already; in the start workflow it is created in
        // the prepare stage.
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        List<String> rmList = new ArrayList<>();
        if (postSqlScriptPath != null) {
            // The start time is used only for the duration text in the result log.
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
            // The wrapper goes into the scripts directory that the start workflow recreates under
            // the target.
            String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
            try {
                // The bundled wrapper is copied to the local temp directory, sent with scp and
                // then given permissions on the remote host before it can run.
                File sqlPlusWrapperScript = processService.copyResourceFile("oracle/sqlplus_wrapper.sh", customTempDirectoryAbsolutePath, "sqlplus_wrapper.sh");
                rmList.add(sqlPlusWrapperScript.getAbsolutePath());
                connectionService.execScpCommand(vdbConfiguration.getSession(), sqlPlusWrapperScript.getAbsolutePath(), remoteSqlPlusWrapperScript);
                processService.changePermissionsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript);

                vdbConfiguration.getVolumeStatus().addLogMessage("Execute SqlPostScript from '" + postSqlScriptPath.getValue());
                List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, postSqlScriptPath.getValue());
                // The output is kept for error scanning and for the result log entry.
                String sqlPostScriptOutput = processService.executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
                String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                // Error lines whose codes are on the VDB exclusion list are ignored when deciding
                // failure.
                List<String> errors = getAnyErrorLines(sqlPostScriptOutput, ProcessService.getCopyOfAllExcludedErrorCodesForVdb());

                logPostScriptResults(vdbConfiguration, postSqlScriptPath, sqlPostScriptOutput, durationInWords, errors);
            } finally {
                // Both the local copy and the remote wrapper are removed even when a step above
                // throws; the exception still reaches the caller.
                Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
                fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(remoteSqlPlusWrapperScript));
            }
        } else {
            vdbConfiguration.getVolumeStatus().addLogMessage("Skip SqlPostScript execution. (expect '" + SpecialParameters.PostSqlScriptPath.name() + "'  in 'AdvancedParam').", "TRACE");
        }
    }

    private List<String> getSqlplusWrapperScriptParameters(VdbConfiguration vdbConfiguration, String scriptFilePath) {
        // The order matters to the wrapper: default parameters first, then the DB unique name,
        // then the script path, for example [defaults..., ORCL1, /u01/post.sql].
        List<String> sqlplusWrapperScriptParameters = new ArrayList<>(ProcessService.getDefaultScriptParameters(vdbConfiguration));
        sqlplusWrapperScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        sqlplusWrapperScriptParameters.add(scriptFilePath);
        return sqlplusWrapperScriptParameters;
    }

    /**
     * Collects RMAN, ORA, SP2, TNS and PLS error lines in that order, then filters them when an
     * exclusion list is given.
     */
    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        List<String> result = new ArrayList<>();
        result.addAll(processService.getRmanErrorLines(output));
        result.addAll(processService.getOracleErrorLines(output));
        result.addAll(processService.getSp2ErrorLines(output));
        result.addAll(processService.getTnsErrorLines(output));
        result.addAll(processService.getPlsErrorLines(output));
        //check if there are error codes to exclude from the result
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }

    /**
     * The code is the text before the first colon. For "ORA-01555: snapshot too old" with
     * exclusion ["ORA-01555"] the line is dropped, while "ORA-00600: internal" is kept.
     */
    public List<String> excludeErrorCodes(List<String> errorLines, List<String> excludeErrorCodes) {
        // With no exclusions the input list itself is returned, unchanged and unfiltered.
        if ((excludeErrorCodes == null) || (excludeErrorCodes.isEmpty())) {
            return errorLines;
        }
        List<String> result = new ArrayList<>();
        for (String errorLine : errorLines) {
            String[] split = errorLine.split(":");
            // Lines with no text after a colon are dropped when exclusions are given; "ORA-1:"
            // splits to one part, because the trailing empty part is discarded.
            if (split.length >= 2) {
                String errorCode = split[0].trim();
                if (!excludeErrorCodes.contains(errorCode)) {
                    result.add(errorLine);
                }
            }
        }
        return result;
    }

    /**
     * Failures are logged twice: a short broadcast message and a detailed ERROR entry with the
     * errors and output. The status is not set to ERROR, so the workflow continues.
     */
    private static void logPostScriptResults(VdbConfiguration vdbConfiguration, AdvancedParam postSqlScriptPath, String sqlPostScriptOutput, String durationInWords, List<String> errors) {
        if (!errors.isEmpty()) {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("The SQL post-script {0} failed. The detailed error is in the log.", postSqlScriptPath.getValue()), "ERROR", "BROADCAST");
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("SqlPostScript executed in {0} with following errors [{1}]. Script output: {2}", durationInWords, StringUtils.join(errors, "; "), sqlPostScriptOutput), "ERROR");
        } else {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("SqlPostScript execution completed in {0}. Script output: {1}", durationInWords, sqlPostScriptOutput));
        }
    }

    /**
     * Runs a remote command to get the Oracle home version and keeps only its digits and dots.
     *
     * @param configuration configuration holding the ssh session
     * @param dbHome        Oracle home directory
     * @param osUser        OS user to run the command as
     * @return the version string
     */
    public String getOraVersion(BaseConfiguration configuration, String dbHome, String osUser) throws AgentException {
        try {
            String output = connectionService.execSshCommand(configuration.getSession(), GenericCommandBuilder.buildOraHomeVersionCommand(dbHome, osUser), true, configuration);
            // Any text before "Version" is cut off. A position of 0 already starts there, and -1
            // (not found) keeps the whole output.
            int pos = output.indexOf("Version");
            if (pos > 0) {
                output = output.substring(pos);
            }
            // Everything except digits and dots is removed; "Version 19.3.0.0.0" becomes
            // "19.3.0.0.0".
            return output.trim().replaceAll("[^\\d.]", "");
        } catch (Exception e) {
            // Any failure, including a null output, is reported as an AgentException carrying the
            // original message.
            throw new AgentException(MessageFormat.format("Failed to get Oracle Home Version. Message ''{0}''", e.getMessage()));
        }
    }

    public VolumeStatus stopVdb(VdbConfiguration vdbConfiguration) throws JSchException, IOException {
        // The lookup is by mount configuration, not by volume id.
        VdbConfiguration previousConfiguration = getVdbByMountConfigurations(vdbConfiguration);
        if (previousConfiguration == null || previousConfiguration.getVolumeStatus().getStatus() == Status.IN_PROGRESS) {
            // With no earlier operation, or one still starting, the request's own configuration is
            // stored under its volume id.
            vdbOperations.put(vdbConfiguration.getVolumeId(), vdbConfiguration);
        } else {
            // Reuses the stored configuration of a finished operation, so the stop sees what the
            // start found; one still in progress keeps its own session and status.
            vdbConfiguration = previousConfiguration;
        }
        // A fresh status replaces any earlier one, so a poll by this id sees only the stop.
        vdbConfiguration.setVolumeStatus(new VolumeStatus().setStatus(Status.IN_PROGRESS));
        // The session is opened on the caller's thread, so a connection failure is thrown to the
        // caller and no task is queued.
        vdbConfiguration.setSession(connectionService.openSession(vdbConfiguration.getSshParameters()));
        Utils.createCustomTempDirectoryPath(vdbConfiguration);
        // The lambda needs an effectively final reference, and vdbConfiguration may have been
        // reassigned above.
        VdbConfiguration finalVdbConfiguration = vdbConfiguration;
        executor.execute(() -> {
            try {
                // Non-null details mean the target is still mounted and a database may be running
                // on it.
                String mountedFilesystem = fileSystemService.getMountDetails(finalVdbConfiguration, true);
                if (mountedFilesystem != null) {
                    finalVdbConfiguration.getVolumeStatus().setPercent(10).addLogMessage("Executing DB stop using 'shutdown immediate' on " + finalVdbConfiguration.getOracleVariables().getOracleDstSid());

                    // Order matters: the database is shut down first, then the files copied at
                    // start are restored, and only then is the target unmounted.
                    processService.shutdownOracleDB(finalVdbConfiguration);

                    processService.restoreExistedOracleFiles(finalVdbConfiguration);
                    fileSystemService.unmount(finalVdbConfiguration, finalVdbConfiguration.getMountConfiguration().getTarget(), false);
                    finalVdbConfiguration.getVolumeStatus().setPercent(100).setStatus(Status.STOPPED).addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped. Directory ''{1}'' unmounted.", finalVdbConfiguration.getVolumeId(), finalVdbConfiguration.getMountConfiguration().getTarget()));
                    // STOPPED is set before the directory removal, so a poll can see STOPPED while
                    // cleanup is still running.
                    fileSystemService.recheckUnmountAndRemoveDirectory(finalVdbConfiguration);
                } else {
                    // Nothing is mounted, so the result is ABSENT rather than an error.
                    finalVdbConfiguration.getVolumeStatus().setPercent(100).setStatus(Status.ABSENT).addLogMessage(MessageFormat.format("Directory ''{0}'' is not mounted! No DB instance to stop.", finalVdbConfiguration.getMountConfiguration().getTarget()));
                }
            } catch (Exception e) {
                finalVdbConfiguration.getVolumeStatus().setStatus(Status.ERROR).addLogMessage("Stop VDB error: " + e.getMessage(), "ERROR");
            } finally {
                finalVdbConfiguration.getVolumeStatus().updateDetails(finalVdbConfiguration);
                Utils.removeCustomTempDirectoryPath(finalVdbConfiguration);
                if (finalVdbConfiguration.getSession() != null) {
                    finalVdbConfiguration.getSession().disconnect();
                    finalVdbConfiguration.setSession(null);
                }
            }
        });
        // Returns the live status object that the background task keeps updating.
        return finalVdbConfiguration.getVolumeStatus();
    }

    public VolumeStatus forceStopVDB(VdbConfiguration vdbConfiguration) throws JSchException {
        vdbConfiguration.setVolumeStatus(new VolumeStatus().setStatus(Status.IN_PROGRESS));
        // Looked up before this request is stored, so the match is the earlier operation on the
        // same mount.
        VdbConfiguration startingVDB = getVdbByMountConfigurations(vdbConfiguration);
        boolean isOracle = vdbConfiguration.getMountConfiguration().isOracle();
        try {
            vdbConfiguration.setSession(connectionService.openSession(vdbConfiguration.getSshParameters()));
            // Stored only after the session opened, so a failed connection leaves the map
            // unchanged.
            vdbOperations.put(vdbConfiguration.getVolumeId(), vdbConfiguration);
            String mountedFilesystem = fileSystemService.getMountDetails(vdbConfiguration, true);
            Utils.createCustomTempDirectoryPath(vdbConfiguration);
            if (mountedFilesystem != null) {
                VdbOracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
                MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
                executor.execute(() -> {
                    try {
                        // A start that has not reached UP is cancelled through its forceStop flag
                        // first. Processes for both source and destination SID are then killed,
                        // because the start may have left either running.
                        if ((startingVDB != null) && (startingVDB.getVolumeStatus().getStatus() != Status.UP)) {
                            vdbConfiguration.getVolumeStatus().setPercent(10).addLogMessage(MessageFormat.format("#1 Executing forceStop on starting DB ''{0}'' by setting forceStop flag and waiting for startVDB process to gracefully exit.", isOracle ? oracleVariables.getOracleDstSid() : vdbConfiguration.getPostgresVariables().getClusterName()));
                            cancelStartingDBAndAwaitWithRetry(startingVDB, vdbConfiguration);
                            if (isOracle) {
                                processService.findAndKillOracleProcessOnRemote(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleSrcSid());
                                processService.findAndKillOracleProcessOnRemote(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleDstSid());
                            }
                        } else {
                            // Without a pending start, only the destination SID's processes are
                            // killed; for Postgres no kill runs in this step.
                            vdbConfiguration.getVolumeStatus().setPercent(10).addLogMessage(MessageFormat.format("#1 Force stop DB using {0} process kill command.", isOracle ? "Oracle" : "Postgres"));
                            if (isOracle) {
                                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Check for running Oracle target DB instance: {0}", ProcessService.ORACLE_PROCESS_PREFIX + oracleVariables.getOracleDstSid()));
                                processService.findAndKillOracleProcessOnRemote(vdbConfiguration, oracleVariables.getOracleDstSid());
                            }
                        }
                        vdbConfiguration.getVolumeStatus().setPercent(70).addLogMessage(MessageFormat.format("Try to unmount network filesystem ''{0}'' mounted to ''{1}'' with retry every {2} for next {3} seconds",
                                mountConfiguration.getSource(), mountConfiguration.getTarget(), waitPeriodBeforeRetryUnmountSec, waitPeriodBeforeRetryUnmountSec * attemptsToUnmount));

                        // Escalation: one series of unmount attempts, then killing processes with
                        // open files on the mount, then a second series. Sleeping alone can take
                        // twice the attempts times the period.
                        boolean unmounted = unmountWithRetry(vdbConfiguration);
                        if (!unmounted) {
                            processService.findAndKillProcessByOpenedFilesOnRemote(vdbConfiguration);
                            unmounted = unmountWithRetry(vdbConfiguration);
                        }
                        if (unmounted) {
                            if (isOracle) {
                                // The temp directory is created again before the Oracle files are
                                // restored.
                                Utils.createCustomTempDirectoryPath(vdbConfiguration);
                                processService.restoreExistedOracleFiles(vdbConfiguration);
                            }
                            vdbConfiguration.getVolumeStatus().setStatus(Status.STOPPED).setPercent(100);
                        } else {
                            vdbConfiguration.getVolumeStatus().setStatus(Status.ERROR).addLogMessage("Ran out of all possibilities to stop the database. Tried to kill DB process by SID also to kill process by opened files.", "ERROR");
                        }
                    } catch (Exception e) {
                        log.error("error during force stop", e);
                        vdbConfiguration.getVolumeStatus().setStatus(Status.ERROR).addLogMessage(e.getMessage(), "ERROR");
                    } finally {
                        Utils.removeCustomTempDirectoryPath(vdbConfiguration);
                        vdbConfiguration.getVolumeStatus().updateDetails(vdbConfiguration);
                        if (vdbConfiguration.getSession() != null) {
                            vdbConfiguration.getSession().disconnect();
                            vdbConfiguration.setSession(null);
                        }
                    }
                });
            } else {
                // This branch runs on the caller's thread and finishes the request without queuing
                // a task.
                vdbConfiguration.getVolumeStatus().setStatus(Status.ABSENT).setPercent(100)
                        .addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.", vdbConfiguration.getMountConfiguration().getSource()), "WARNING");
                Utils.removeCustomTempDirectoryPath(vdbConfiguration);
                vdbConfiguration.getSession().disconnect();
                vdbConfiguration.setSession(null);
            }
        } catch (Exception e) {
            vdbConfiguration.getVolumeStatus().setStatus(Status.ERROR).addLogMessage("Force stop VDB error: " + e.getMessage(), "ERROR");
            // The session is closed here only when the background task was not queued; the task
            // closes its own session in its finally block, and the unmounted branch above closes
            // it itself.
            if (vdbConfiguration.getSession() != null) {
                vdbConfiguration.getSession().disconnect();
                vdbConfiguration.setSession(null);
            }
        } finally {
            // Runs on the caller's thread right after queuing, while the task may still be
            // changing the same status.
            vdbConfiguration.getVolumeStatus().updateDetails(vdbConfiguration);
        }
        // Returns the live status the background task keeps updating.
        return vdbConfiguration.getVolumeStatus();
    }

    /**
     * Runs synchronously on the caller's thread and reports only through the status it is given;
     * nothing is stored in the operations map.
     */
    public void doBackup(DbBackupRequest dbBackupRequest, VolumeStatus status, boolean isBeginBackup) {
        Session session = null;
        List<String> remoteRmList = new ArrayList<>();
        String customTempDirectoryAbsolutePath = null;
        // The phase name selects both the bundled script oracle/beginBackup.sh or
        // oracle/endBackup.sh and its remote file name.
        String backupPhaseName = isBeginBackup ? "beginBackup": "endBackup";
        try {
            customTempDirectoryAbsolutePath = Utils.createCustomTempDirectoryPath(Utils.generateRandomId(8));
            VdbDatabaseConfiguration databaseVariables;
            // Only Oracle variables are handled; without them an AgentException is thrown and the
            // catch below reports it.
            if (Objects.nonNull(dbBackupRequest.getOracleVariables())) {
                databaseVariables = dbBackupRequest.getOracleVariables().toDatabaseVariables();
            } else {
                throw new AgentException("OracleVariables, PostgresVariables and MsSQLVariables are null");
            }
            session = connectionService.openSession(dbBackupRequest.getSshParameters());
            // Asks the remote shell for its temp directory, using TMPDIR, then TEMP, then TMP,
            // then /tmp.
            String tempDirectoryRemote = connectionService.execSshCommand(session, "echo ${TMPDIR:-${TEMP:-${TMP:-/tmp}}}", true, status).trim();
            File backupScriptLocal = processService.copyResourceFile(MessageFormat.format("oracle/{0}.sh", backupPhaseName), customTempDirectoryAbsolutePath, backupPhaseName + ".sh");
            String backupScriptRemote = tempDirectoryRemote + File.separator + backupPhaseName + ".sh";
            // Registered before the copy, so the finally block removes it even if scp or a later
            // step fails.
            remoteRmList.add(backupScriptRemote);
            connectionService.execScpCommand(session, backupScriptLocal.getAbsolutePath(), backupScriptRemote);
            processService.changePermissionsOnRemote(session, backupScriptRemote, status);
            status.addLogMessage(MessageFormat.format("Start {0} on DB: {1}", backupPhaseName, databaseVariables.getOracleSid()));
            String scriptOutput = processService.executeScriptAsUserWithDbParamsOnRemote(session, backupScriptRemote, ProcessService.getDefaultBackupScriptParametersForVdb(databaseVariables), databaseVariables.getOsUser(), databaseVariables.getOracleSid(), databaseVariables.getOracleHome(), false, status.getLogs());

            // Only ORA error lines are considered here, filtered by the same VDB exclusion list
            // through ProcessService.
            List<String> backupExecutionErrors = processService.excludeErrorCodes(processService.getOracleErrorLines(scriptOutput), ProcessService.getCopyOfAllExcludedErrorCodesForVdb());
            if (!backupExecutionErrors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during {0} execution: {1}", backupPhaseName, StringUtils.join(backupExecutionErrors, "\r\n"));
                log.error(msg);
                status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
            } else {
                status.addLogMessage("No Oracle errors were found in script output:\n" + scriptOutput);
            }

        } catch (Exception e) {
            log.error("Error during {} execution: {}", backupPhaseName, e.getMessage(), e);
            status.setStatus(Status.ERROR).addLogMessage(MessageFormat.format("Error during {0} execution: {1}", backupPhaseName, e.getMessage()), "ERROR");
        } finally {
            // The path stays null if creating the local temp directory failed, and nothing is
            // removed then.
            if (StringUtils.isNotBlank(customTempDirectoryAbsolutePath)) {
                Utils.removeFilesOrDirectoriesSilently(status, Collections.singletonList(customTempDirectoryAbsolutePath));
            }
            if (session != null) {
                // Remote cleanup needs an open session; if the session never opened, no remote
                // file was created.
                if (!remoteRmList.isEmpty()) {
                    fileSystemService.removeRemoteFilesSilently(session, status, remoteRmList);
                }
                session.disconnect();
            }
        }
    }

}
