/*
 * Runs Oracle checks and queries on a remote database host over SSH: the Oracle home version,
 * pre-launch checks, RMAN source validation, database size and killing RMAN sessions. Several
 * operations follow one path: copy a bundled shell script to a temp directory, send it to the
 * remote host with SCP, make it executable, run it, then scan the output with ProcessService line
 * extractors for Oracle error lines and the expected values. Local and remote copies are deleted
 * in finally blocks. prelaunchChecks and killAllRmanSessions reuse the caller's session from
 * GiConfiguration, while the other public methods open their own session and disconnect it when
 * done.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.DbVersionRequest;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.ValidationDatabaseRequest;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.DatabaseType;
import com.valnetra.cloud.agent.commons.model.DbState;
import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.GiOracleVariables;
import com.valnetra.cloud.agent.commons.model.SourceDatabase;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DatabaseService {
    private static final Logger log = LoggerFactory.getLogger(DatabaseService.class);
    /**
     * One fixed name serves both the local copy and the remote copy placed in the mount target
     * directory.
     */
    private static final String KILL_ALL_RMAN_SESSIONS_SH = "kill_all_rman_sessions.sh";

    private final ProcessService processService;
    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;

    /**
     * Opens a session, runs the Oracle home version command as the given OS user and reduces the
     * output to digits and dots. Any failure, parsing included, is rethrown as AgentException, and
     * the session is disconnected on every path.
     */
    public String getOraVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        Session session = null;
        try {
            session = connectionService.openSession(dbHomeVersionRequest.getSshParameters());
            String oraHomeVersionCommand = GenericCommandBuilder.buildOraHomeVersionCommand(dbHomeVersionRequest.getDbHome(), dbHomeVersionRequest.getOsUser());
            String output = connectionService.execSshCommandWithMockedLogs(session, oraHomeVersionCommand, true);
            // Cutting from the first "Version" drops digits printed before it; output ending in
            // "Version 19.3.0.0.0" becomes "19.3.0.0.0". When "Version" is absent or starts the
            // output, the whole text is kept.
            int pos = output.indexOf("Version");
            if (pos > 0) {
                output = output.substring(pos);
            }
            // Every character except digits and dots is removed, so output without digits gives an
            // empty string rather than an error.
            return output.trim().replaceAll("[^\\d.]", "");
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get Oracle Home Version. Message ''{0}''", e.getMessage()));
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Checks the source database in this order, each failure raising AgentException: no Oracle
     * error lines, exactly one cluster-flag line, exactly one log-mode line equal to ARCHIVELOG,
     * and a configured spfile. Stale mounts from an earlier run are then unmounted. On success it
     * returns a DbState holding the cluster flag and log mode.
     */
    public DbState prelaunchChecks(GiConfiguration giConfiguration) throws AgentException, IOException, JSchException {
        List<String> rmList = new ArrayList<>();
        // The script is named after the volume id, so the same volume always maps to the same
        // remote file name.
        String targetFileName = giConfiguration.getVolumeId() + ".sh";
        String remoteFilePath = null;
        try {
            // Shell parameter expansion picks TMPDIR, else TEMP, else TMP, else /tmp, resolving
            // the remote temp directory on the host itself.
            String tempDirectory = connectionService.execSshCommand(giConfiguration.getSession(), "echo ${TMPDIR:-${TEMP:-${TMP:-/tmp}}}", true, giConfiguration).trim();
            // remoteFilePath stays null if the lookup above fails, which tells the finally block
            // there is no remote copy to delete.
            remoteFilePath = tempDirectory + "/" + targetFileName;
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            GiDatabaseConfiguration giDatabaseConfiguration = giConfiguration.getDatabaseConfiguration();
            GiOracleVariables giOracleVariables = giDatabaseConfiguration.toDatabaseVariables();
            File destinationFile = processService.copyResourceFile("oracle/vdb/prelaunch_checks.sh", tempDirectoryPath, targetFileName);
            // Registered right after copying, so the finally block deletes the local copy even if
            // a later step fails.
            rmList.add(destinationFile.getAbsolutePath());

            connectionService.execScpCommand(giConfiguration.getSession(), destinationFile.getAbsolutePath(), remoteFilePath);
            processService.changePermissionsOnRemote(giConfiguration, remoteFilePath);
            giConfiguration
                    .getVolumeStatus()
                    .getLogs()
                    .add(
                            Utils.currentTimestampBlock("Run pre-launch checks on DB (cluster type and ARCHIVELOG mode) using script : " + giDatabaseConfiguration.getDbSid())
                    );

            // The script receives the SID and then the Oracle home as its parameters.
            List<String> params = new ArrayList<String>() {
                {
                    add(giOracleVariables.getOracleSid());
                    add(giOracleVariables.getOracleHome());
                }
            };
            String scriptOutput = processService.executeScript(giConfiguration, remoteFilePath, params);
            log.info("prelaunch scriptOutput {}", scriptOutput);
            List<String> oracleExecutionErrors = processService.getOracleErrorLines(scriptOutput);
            if (!oracleExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Oracle errors during pre-launch checks : {0}",
                        StringUtils.join(oracleExecutionErrors, "\r\n")));
            }
            List<String> clusterConfigurationSelectLines = processService.getClusterConfigurationSelectLines(scriptOutput);
            if (clusterConfigurationSelectLines.size() != 1) {
                throw new AgentException(MessageFormat.format("Unexpected check cluster type execution output: {0}", scriptOutput));
            }
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // text, such as "YES", is read as not clustered.
            boolean clusterDB = Boolean.parseBoolean(clusterConfigurationSelectLines.get(0).trim());

            List<String> logModeSelectLines = processService.getLogModeSelectLines(scriptOutput);
            if (logModeSelectLines.size() != 1) {
                throw new AgentException(MessageFormat.format("Unexpected check log mode execution output: {0}", scriptOutput));
            }
            String logMode = logModeSelectLines.get(0).trim();
            // The comparison ignores case, so "archivelog" passes, while NOARCHIVELOG fails and is
            // named in the message.
            if (!"ARCHIVELOG".equalsIgnoreCase(logMode)) {
                throw new AgentException(MessageFormat.format("The source database should be in ARCHIVELOG mode, but it is in {0} mode", logMode));
            }

            List<String> spfileLines = processService.getSpfileSelectLines(scriptOutput);
            // An empty list, a blank first line or the literal text "null" all count as no spfile;
            // only the first line is inspected.
            if (spfileLines.isEmpty() || StringUtils.isBlank(spfileLines.get(0)) || spfileLines.get(0).trim().equalsIgnoreCase("null")) {
                throw new AgentException("Spfile is not configured on the source DB.");
            }
            List<String> mounts = processService.getMountLines(scriptOutput);
            if (!mounts.isEmpty()) {
                List<String> allMountPoints = fileSystemService.getAllMountedPoints(giConfiguration.getSession());
                for (String mountPath : mounts) {
                    // A mount line counts as stale only when it starts with /main_pool/ and
                    // appears as a substring of some point currently mounted on the host.
                    if (mountPath.startsWith("/main_pool/") && allMountPoints.stream().anyMatch(mountPoint -> mountPoint.contains(mountPath))) {
                        giConfiguration.getVolumeStatus().getLogs().add(
                                Utils.currentTimestampBlock("There was discovered that another mount point mounted from previous run of GI " + mountPath + " Try to unmount it.")
                        );
                        // Unmounts the configuration's mount target, and
                        // recheckUnmountAndRemoveDirectory then verifies the unmount and removes
                        // the directory; this runs once per matching line.
                        this.fileSystemService.unmount(giConfiguration, giConfiguration.getMountConfiguration().getTarget(), false);
                        giConfiguration.getVolumeStatus().getLogs().add(
                                Utils.currentTimestampBlock(mountPath + " unmounted successfully.")
                        );

                        this.fileSystemService.recheckUnmountAndRemoveDirectory(giConfiguration);
                    }

                }
            }
            giConfiguration
                    .getVolumeStatus()
                    .getLogs()
                    .add(
                            Utils.currentTimestampBlock(MessageFormat.format("The source database passed all required checks: LOG_MODE={0}, CLUSTER={1}", logMode, clusterDB))
                    );
            return new DbState(clusterDB, logMode);
        } finally {
            // Runs on success and failure alike; the remote copy is removed only once its path has
            // been computed.
            Utils.removeFilesSilently(rmList, giConfiguration.getVolumeStatus());
            if (remoteFilePath != null) {
                this.fileSystemService.removeRemoteFilesSilently(giConfiguration, Collections.singletonList(remoteFilePath));
            }
        }
    }

    /**
     * Runs the RMAN source validation script as the request's OS user and returns the Oracle
     * version that ProcessService extracts from its output; Oracle error lines raise
     * AgentException instead.
     */
    public String rmanValidation(ValidationDatabaseRequest request) throws JSchException, IOException, InterruptedException {

        List<String> rmList = new ArrayList<>();
        List<String> remoteRmList = new ArrayList<>();
        // The session is opened before the try, so if opening fails there is nothing to clean up
        // and the finally block does not run.
        Session session = connectionService.openSession(request.getSshParameters());
        try {
            // Throwaway VolumeStatus that receives log entries from helpers needing one; it is not
            // returned.
            VolumeStatus stub = new VolumeStatus();
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();
            // A random UUID name gives each call its own script file, both locally and remotely.
            String targetFileName = UUID.randomUUID() + ".sh";
            File scriptLocalFile = processService.copyResourceFile("oracle/rman/source_validation.sh",
                    tempDirectoryPath, targetFileName);
            rmList.add(scriptLocalFile.getAbsolutePath());
            String tempDirectoryRemote = connectionService.execSshCommand(session,
                    "echo ${TMPDIR:-${TEMP:-${TMP:-/tmp}}}", true, stub).trim();
            String scriptRemoteFile = tempDirectoryRemote + File.separator + targetFileName;
            // Listed before the SCP, so the remote path is deleted even if the copy or a later
            // step fails.
            remoteRmList.add(scriptRemoteFile);
            log.info(Utils.currentTimestampBlock("Ssh copy oracle validation file on agent"));
            connectionService.execScpCommand(session, scriptLocalFile.getAbsolutePath(), scriptRemoteFile);
            processService.changePermissionsOnRemote(session, scriptRemoteFile, stub);
            log.info(Utils.currentTimestampBlock("Run oracle validate db on DB using script : " + request.getOracleSid()));
            List<String> params = new ArrayList<String>() {
                {
                    add(request.getOracleSid());
                    add(request.getOracleHome());
                }
            };
            String scriptOutput = processService.executeScriptAsUserWithDbParamsOnRemote(session, scriptRemoteFile, params,
                    request.getOsUser(), request.getOracleSid(), request.getOracleHome(), true, null);
            log.info("validate db scriptOutput {}", scriptOutput);
            List<String> oracleExecutionErrors = processService.getOracleErrorLines(scriptOutput);
            if (!oracleExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Oracle errors during validating oracle db checks : {0}",
                        StringUtils.join(oracleExecutionErrors, "\r\n")));
            }
            return processService.extractOracleVersion(scriptOutput);
        } finally {
            // Both copies are removed and the session is disconnected whatever the outcome.
            Utils.removeFilesSilently(rmList, null);
            if (!remoteRmList.isEmpty()) {
                fileSystemService.removeRemoteFilesSilently(session, new VolumeStatus(), remoteRmList);
            }
            session.disconnect();
        }
    }

    /**
     * DatabaseType.valueOf throws IllegalArgumentException for a type string that names no
     * constant. Of the known types, only the four listed are sized; the rest raise
     * IllegalArgumentException too.
     */
    public long getDbSize(SourceDatabase sourceDatabase) throws Exception {
        DatabaseType sourceDatabaseType = DatabaseType.valueOf(sourceDatabase.getType());
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case GI_RMAN_STANDBY:
            case RDS_ORA_GI_RMAN:
                return getOracleDbSize(sourceDatabase);
            default:
                throw new IllegalArgumentException("Unsupported source database type: " + sourceDatabaseType);
        }
    }

    /**
     * Copies the kill script to the host, runs it with the default backup parameters and logs the
     * outcome into the given status. No exception leaves this method. With ignoreOracleErrors set,
     * Oracle error lines become an ERROR log entry. Without it they are thrown as AgentException
     * and caught below, which also sets the status to ERROR.
     */
    public void killAllRmanSessions(GiConfiguration giConfiguration, GiOracleVariables oracleVariables,
                                    VolumeStatus status, boolean ignoreOracleErrors) {
        List<String> rmList = new ArrayList<>();
        String scriptRemoteFile = null;
        try {
            // The remote copy goes into the mount target directory rather than a temp directory,
            // under a fixed file name.
            scriptRemoteFile = giConfiguration.getMountConfiguration().getTarget() + File.separator + KILL_ALL_RMAN_SESSIONS_SH;

            File killAllRmanSessionsScript = processService.copyResourceFile("oracle/rman/kill_all_rman_sessions.sh",
                    FileUtils.getTempDirectoryPath(), KILL_ALL_RMAN_SESSIONS_SH);
            rmList.add(killAllRmanSessionsScript.getAbsolutePath());
            connectionService.execScpCommand(giConfiguration.getSession(), killAllRmanSessionsScript.getAbsolutePath(), scriptRemoteFile);
            processService.changePermissionsOnRemote(giConfiguration, scriptRemoteFile);
            status.getLogs().add(
                    Utils.currentTimestampBlock("Start killing all RMAN sessions on DB: " + oracleVariables.getOracleSid()));

            String scriptOutput = processService.executeScript(giConfiguration, scriptRemoteFile,
                    ProcessService.getDefaultBackupScriptParameters(oracleVariables));

            List<String> scriptExecutionErrors = processService.getOracleErrorLines(scriptOutput);
            if (!scriptExecutionErrors.isEmpty()) {
                String msg = MessageFormat.format("Oracle errors during kill all RMAN sessions execution: {0}",
                        StringUtils.join(scriptExecutionErrors, "\r\n"));
                if (ignoreOracleErrors) {
                    status.getLogs().add(Utils.currentTimestampBlock(msg, "ERROR"));
                } else {
                    // Caught by the catch block of this same method, so the caller sees the
                    // failure only through the status.
                    throw new AgentException(msg);
                }
            } else {
                status.getLogs().add(
                        Utils.currentTimestampBlock("Kill all RMAN sessions on DB: " + oracleVariables.getOracleSid() + " is completed."));
            }
        } catch (Exception e) {
            log.error("Error during kill all RMAN sessions execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).getLogs()
                    .add(Utils.currentTimestampBlock("Error during kill all RMAN sessions execution: " + e.getMessage(), "ERROR"));
        } finally {
            Utils.removeFilesSilently(rmList, status);
            if (scriptRemoteFile != null) {
                this.fileSystemService.removeRemoteFilesSilently(giConfiguration, Collections.singletonList(scriptRemoteFile));
            }
        }
    }


    /**
     * Measures the database size: writes a size query to a script file, runs it through SQL*Plus
     * and parses the single numeric output line. Every failure, a non-numeric value included, is
     * rethrown as AgentException, which must be unchecked since no throws clause is declared.
     */
    private long getOracleDbSize(SourceDatabase sourceDatabase) {
        List<String> rmList = new ArrayList<>();
        // Builds a minimal configuration from the source database record so that
        // configuration-based helpers can be reused; the other GiConfiguration parts are left
        // null.
        GiDatabaseConfiguration databaseConfiguration = new GiDatabaseConfiguration(sourceDatabase.getDbPort(),
                null, null, null, sourceDatabase.getDbSid(), sourceDatabase.getOsUser(),
                sourceDatabase.getDbSid(), sourceDatabase.getDbHomeDir(), sourceDatabase.isCompression());
        GiConfiguration giConfiguration = new GiConfiguration(null,
                databaseConfiguration, null, null, null);
        // A fresh VolumeStatus is set because addLogMessage and the cleanup below read it.
        giConfiguration.setVolumeStatus(new VolumeStatus());
        try {
            giConfiguration.setSession(connectionService.openSession(sourceDatabase.getSshParameters()));
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            // The path joins the agent's temp directory path and a random id, with an .acc
            // extension; createFileAsUser then writes the query there through the configuration's
            // session.
            String dbSizeScriptPath = MessageFormat.format("{0}/{1}.acc", FileUtils.getTempDirectoryPath(),
                    Utils.generateRandomId(8));
            String dbSizeScriptContent = GenericCommandBuilder.selectDbSizeCommand();
            processService.createFileAsUser(giConfiguration, dbSizeScriptPath, dbSizeScriptContent, false);

            String dbSizeScriptSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(giConfiguration.getDatabaseConfiguration(),
                    "@" + dbSizeScriptPath);
            // Listed only after creation succeeds, so a failed creation leaves nothing marked for
            // removal.
            rmList.add(dbSizeScriptPath);

            String dbSizeScriptOutput = connectionService.execSshCommandWithMockedLogs(giConfiguration.getSession(), dbSizeScriptSqlPlus, true);

            giConfiguration.getVolumeStatus().addLogMessage("Select DB Size script executed in " + Utils.timeDurationInWords(startTimestamp
                    , new Timestamp(System.currentTimeMillis())));

            List<String> scriptErrors = processService.getOracleErrorLines(dbSizeScriptOutput);

            if (!scriptErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Failed to execute select DB Size script. Oracle run command ({0}). Oracle Script file ({1}). Oracle Script file errors: {2}",
                        dbSizeScriptSqlPlus, dbSizeScriptContent, StringUtils.join(scriptErrors, "; ")));
            }

            List<String> values = processService.getDbSizeLines(dbSizeScriptOutput);

            // Exactly one size line is required; zero lines and several lines are both reported as
            // returning no data.
            if (values.size() != 1) {
                throw new AgentException(MessageFormat.format("Select DB Size script return no data. Oracle run command ({0}). Oracle Script file ({1}). Oracle Script file errors: {2}",
                        dbSizeScriptSqlPlus, dbSizeScriptContent, StringUtils.join(values, "; ")));
            }

            // A line such as "1048576" parses to 1048576; decimals or embedded spaces make
            // parseLong throw, and the catch below wraps that failure.
            return Long.parseLong(values.get(0));
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get DB Size. Message ''{0}''", e.getMessage()));
        } finally {
            // Cleanup also runs when opening the session failed; then rmList is empty and the
            // session is null, so both steps are skipped.
            if (!rmList.isEmpty()) {
                fileSystemService.removeRemoteFilesSilently(giConfiguration.getSession(), giConfiguration.getVolumeStatus(), rmList);
            }
            if (giConfiguration.getSession() != null) {
                giConfiguration.getSession().disconnect();
                giConfiguration.setSession(null);
            }

        }
    }
}
