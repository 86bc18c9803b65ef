package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.jcraft.jsch.JSchException;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {
    private final static Logger log = LoggerFactory.getLogger(ProcessService.class);

    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;

    /**
     * Runs a wallet status query over SSH. Oracle errors in its output throw, but a wallet that is
     * not open only adds a warning.
     */
    private void verifyEncryptionWalletStatus(VdbConfiguration vdbConfiguration) throws JSchException, IOException {
        log.debug("verifyEncryptionWalletStatus");
        String walletStatusSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(
                vdbConfiguration.getOracleVariables().toDatabaseVariables(),
                GenericCommandBuilder.selectWalletStatusCommand());
        String walletRootSqlPlusOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), walletStatusSqlPlus,
                true, vdbConfiguration);
        List<String> sqlErrors = getOracleErrorLines(walletRootSqlPlusOutput);
        if (!sqlErrors.isEmpty()){
            throw new AgentException(MessageFormat.format("Failed to retrieve wallet status. " +
                            "Oracle run command ({0}). Oracle errors: {1}",
                    walletStatusSqlPlus,
                    StringUtils.join(sqlErrors, "; ")
            ));
        }
        List<String> values = getWalletStatusLines(walletRootSqlPlusOutput);
        // Only one returned status line equal to OPEN (any case) counts as open. No lines or
        // several lines are treated as not open.
        if (values.size() == 1 && values.get(0).equalsIgnoreCase("OPEN")){
            log.debug("Wallet status is OPEN");
        } else{
            // A closed wallet is logged as a WARNING and does not throw; the finally block makes
            // sure the wallet parameters are always dumped for diagnosis, even if logging throws.
            String errorMsg = "ORA-28365: wallet is not open, please check wallet configuration";
            try {
                log.error(errorMsg);
                vdbConfiguration.getVolumeStatus().addLogMessage(errorMsg, "WARNING");
            } finally {
                showWalletConfiguration(vdbConfiguration);
            }
        }
    }

    private void showWalletConfiguration(VdbConfiguration vdbConfiguration) throws JSchException, IOException {
        log.debug("showWalletConfiguration");
        List<String> params = Arrays.asList("wallet_root", "tde_configuration");
        String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(
                vdbConfiguration.getOracleVariables().toDatabaseVariables(),
                GenericCommandBuilder.showParameterCommand(params));
        String sqlPlusCommandOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), sqlPlusCommand,
                true, vdbConfiguration);
        // Unlike the status check, failure to show the parameters is only logged, so the
        // diagnostic dump can never abort the caller.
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
     * Renames the block change tracking file from its recorded path to the same path re-rooted
     * under the mount target, using a generated SQL*Plus script run through the wrapper.
     */
    private void renameAndEnableBlockChangeTrackingFlow(VdbConfiguration vdbConfiguration,
                                                        List<String> rmList, List<String> remoteRmList,
                                                        List<String> blockChangeTrackingFilename, String customTempDirectoryAbsolutePath,
                                                        String vdbScriptsDirectoryPath) throws IOException, InterruptedException, JSchException {
        // Skips the rename when the first block change tracking entry already equals the mount
        // target; the list must hold at least one entry or get(0) throws.
        if (Objects.equals(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget())) {
            return;
        }
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String fileName = Utils.generateRandomId(8) + ".acc";
        // The script is first written under the system temp directory and then copied into the
        // custom temp directory, and both paths are queued for local removal.
        String selectFilesScriptPath = MessageFormat.format("{0}/{1}", FileUtils.getTempDirectoryPath(), fileName);
        rmList.add(selectFilesScriptPath);
        String renameBlockChangeTrackingFileScriptContent = renameBlockChangeTrackingFile(
                vdbConfiguration, selectFilesScriptPath, blockChangeTrackingFilename.get(0), replaceFoldersFromLeftSideOfPath(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget(), 2));
        File scriptFile = copyResourceFile(selectFilesScriptPath, customTempDirectoryAbsolutePath, fileName);
        String remoteScriptFile = vdbScriptsDirectoryPath + File.separator + fileName;
        remoteRmList.add(remoteScriptFile);
        rmList.add(scriptFile.getAbsolutePath());
        connectionService.execScpCommand(vdbConfiguration.getSession(), scriptFile.getAbsolutePath(),
                remoteScriptFile);
        changePermissionsOnRemote(vdbConfiguration, remoteScriptFile);
        vdbConfiguration.getVolumeStatus().addLogMessage(
                "Oracle change tracking and log file alter started with exclude codes: " + fileName);
        String renameBlockChangeTrackingFileScriptOutput =
                executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteScriptFile,
                        getSqlplusWrapperScriptParameters(vdbConfiguration, remoteScriptFile),
                        true, vdbConfiguration.getVolumeStatus().getLogs());
        vdbConfiguration.getVolumeStatus().addLogMessage(
                MessageFormat.format("Oracle change tracking  executed in {0}",
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        // An empty exclusion list means any Oracle error line in the output fails the rename.
        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(renameBlockChangeTrackingFileScriptOutput),
                Collections.emptyList());
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute rename block change tracking files script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    renameBlockChangeTrackingFileScriptContent,
                    renameBlockChangeTrackingFileScriptOutput,
                    StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

    private String renameBlockChangeTrackingFile(VdbConfiguration vdbConfiguration, String scriptFilePath, String oldName, String newName) throws IOException, InterruptedException {
        // MessageFormat treats a doubled apostrophe as a literal quote, so '{0}' and '{1}' reach
        // SQL*Plus single-quoted. Because of that, a file name containing a quote would break the
        // statement.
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

    /**
     * Runs the full VDB startup sequence on the remote host: it uploads the helper scripts,
     * renames the files, builds and edits a temporary pfile, brings the database up, restores the
     * wallet, runs nid/restart, and resolves the service name. Each step marks progress in the
     * volume status.
     */
    public void renameRmanLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException {
        List<String> rmList = new ArrayList<>();
        List<String> remoteRmList = new ArrayList<>();

        String vdbTargetPath = vdbConfiguration.getMountConfiguration().getTarget();
        String newSpfilePathInData = vdbTargetPath + "/" + dataDir;
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        try {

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

            // Resolved before the rename script runs; its parent directory is later passed to the
            // restart script.
            File spFile = findOnlyOneFileOnRemote(vdbConfiguration, vdbTargetPath, "spfile*.ora");
            String srcSpfileName = spFile.getName();
            vdbConfiguration.getVolumeStatus().addLogMessage("Found spfile: " + srcSpfileName)
                    .addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Execute rename script: " + renameScript1.getAbsolutePath());
            // Each cancellation check returns without cleanup, so files collected in rmList and
            // remoteRmList up to that point stay on disk.
            if (startupIsCancelled(vdbConfiguration)) return;
            String renameScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, renameScript1OnRemote,
                    getDefaultScriptParameters(vdbConfiguration), false, vdbConfiguration.getVolumeStatus().getLogs());
            vdbConfiguration.getVolumeStatus().addLogMessage("Rename script execution output:\n" + renameScriptOutput);
            vdbConfiguration.getVolumeStatus().markStepCompleted();

            // After the rename, the spfile is expected under the data directory, not at the target
            // root.
            String spfileName = findOnlyOneFileOnRemote(vdbConfiguration, newSpfilePathInData, "spfile*.ora").getName();

            if (startupIsCancelled(vdbConfiguration)) return;
            String oracleInitFilePath = createOracleInitFile(vdbConfiguration, vdbTargetPath, dataDir, spfileName);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Create Oracle init file: " + oracleInitFilePath);

            if (startupIsCancelled(vdbConfiguration)) return;
            // An 8-character random id followed by ".acc" keeps concurrent runs from overwriting
            // each other's temporary pfile, and the same name is reused for the local copy.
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
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPathRemote);
            String oraclePFileContent = connectionService.execSshCommand(vdbConfiguration.getSession(),
                    "cat " + expectedPFilePathRemote, true, vdbConfiguration);
            // The path and name are joined with no separator, so this relies on the custom temp
            // directory path already ending in a separator.
            File oraclePFileLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, expectedPFileName));
            FileUtils.write(oraclePFileLocal, oraclePFileContent, Charsets.UTF_8);
            rmList.add(oraclePFileLocal.getAbsolutePath());
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" +
                    FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
            replacePfileValues(oraclePFileLocal.getAbsolutePath(), vdbConfiguration,
                    dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(),
                    vdbConfiguration.getMountConfiguration().isRacToRac(), false);
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" +
                    FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
            // The remote pfile is deleted before the edited local copy is copied back, so the
            // upload lands on a fresh file instead of being merged with the old one.
            fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(expectedPFilePathRemote));
            connectionService.execScpCommand(vdbConfiguration.getSession(), oraclePFileLocal.getAbsolutePath(),
                    expectedPFilePathRemote);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Pfile values replaced in " + expectedPFilePathRemote);

            if (startupIsCancelled(vdbConfiguration)) return;
            executeNoMountScript(vdbConfiguration, spfileName, expectedPFilePathRemote, dataDir);
            vdbConfiguration.getVolumeStatus().markStepCompleted();
            if (startupIsCancelled(vdbConfiguration)) return;
            Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
            vdbConfiguration.getVolumeStatus().markStepCompleted().
                    addLogMessage("Found " + oracleFiles.get("===datafile===").size() + " Oracle datafiles");
            if (startupIsCancelled(vdbConfiguration)) return;

            // restore the wallet
            WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);

            if (startupIsCancelled(vdbConfiguration)) return;
            if ( walletConfiguration != null &&
                    walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), true);
            }

            if (startupIsCancelled(vdbConfiguration)) return;
            // Two separate copies are taken because the end-backup codes are added only to the
            // second; the nid run and the alter script must not share one mutable list.
            List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
            List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
            endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
            executeAlterDatabaseAndServiceNameScript(vdbConfiguration, oracleFiles, dataDir, endBackupExcludeCodes);
            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVolumeStatus().addLogMessage("Execute nid with exclude codes: " + String.join(", ", excludedErrorCodes));

            // The parameter order is positional for the restart script: the default parameters,
            // then the nid target value, the db unique name, and finally the directory that held
            // the source spfile.
            List<String> restoreScript1RmanRestartParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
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

            // On success the cleanup runs before the wallet check, so a wallet status failure
            // still leaves no temporary scripts behind.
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
        }
    }

    private void executeUpdateWalletRootPath(VdbConfiguration vdbConfiguration, String walletRootPath, boolean doStartupAndShutdown) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String updateWalletRootName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String updateWalletRootPath = MessageFormat.format("{0}{1}",
                customTempDirectoryAbsolutePath, updateWalletRootName);
        // With doStartupAndShutdown the script is wrapped in startup mount and shutdown immediate.
        // wallet_root is set with scope=spfile and takes effect only after a restart, while
        // tde_configuration uses scope=both.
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

        // The target of the copy is the scripts directory, not the file path, so the remote file
        // keeps its local name; updateWalletRootPathRemote depends on that.
        connectionService.execScpCommand(vdbConfiguration.getSession(), updateWalletRootPath,
                vdbScriptsDirectoryPath);
        changeOwnerOnRemote(vdbConfiguration, updateWalletRootPathRemote,
                vdbConfiguration.getOracleVariables().getOsUser(),
                vdbConfiguration.getOracleVariables().getOsUser());
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(
                vdbConfiguration, updateWalletRootPathRemote);
        // ORA-01507 and ORA-01109 are tolerated on top of the usual VDB exclusions because the
        // script changes parameters while the database is only mounted or not mounted.
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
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
        // Both temporary script copies are removed before the output is checked, so they are gone
        // even when the method then throws.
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

    private int getMajorDatabaseReleaseNumber(VdbConfiguration vdbConfiguration) throws AgentException {
        String oracleVersion = vdbConfiguration.getOracleVariables().getOracleVersion();
        String[] versionParts = oracleVersion.split("\\.");
        if (versionParts.length > 1) {
            return Integer.parseInt(versionParts[0]);
        } else {
            throw new AgentException(MessageFormat.format("OracleVersion ''{0}'' is malformed.", oracleVersion));
        }
    }
}
