package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.DatabaseType;
import com.valnetra.cloud.agent.commons.model.GiOracleVariables;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.VolumeType;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);
    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;

    public String executeRmanDumpScript(GiConfiguration giConfiguration, WalletConfiguration walletConfiguration) throws AgentException, IOException, JSchException {
        String rmanScriptRunCommand = GenericCommandBuilder.buildRmanScriptRunCommand(giConfiguration, "dump_script.sh", walletConfiguration);
        String rmanExecuteAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUser(giConfiguration.getDatabaseConfiguration().getOsUser(), rmanScriptRunCommand);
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

    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        return getErrorLines(output, excludeErrorCodes, true, true, true);
    }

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

    public void createRemoteDirectory(GiConfiguration giConfiguration, String path, boolean ignoreExitCode) throws AgentException {
        try {
            connectionService.execSshCommand(giConfiguration.getSession(), GenericCommandBuilder.buildCreateDirectoryPlainCommand(path, true), ignoreExitCode, giConfiguration);
        } catch(Exception e){
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }

    }

    public void createDirectoryAsUser(BaseConfiguration configuration, String path, String osUser) throws AgentException{
        try {
            String commandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, GenericCommandBuilder.buildCreateDirectoryPlainCommand(path, false));
            connectionService.execSshCommand(configuration.getSession(), commandAsUser, true, configuration);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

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

    public String getOracleVersionSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION===.*", "===Oracle_VERSION===");
        return lines.isEmpty() ? null : lines.get(0);
    }

    public String getOracleVersionFullSelect(String output) {
        List<String> lines = getLines(output, ".*===Oracle_VERSION_Full===.*", "===Oracle_VERSION_Full===");
        return lines.isEmpty() ? null : lines.get(0);
    }

    public List<String> getOracleErrorLines(String output) {
        return getLines(output, ".*ORA-.*", "SQL> ");
    }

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

    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }

    public List<String> getBashErrorLines(String output) {
        return getLines(output, ".*bash:.*", null);
    }


    public List<String> getPowerShellErrorLines(String output) {
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }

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

    public boolean containsExclusion(String line, List<String> excludeErrorCodes) {
        for (String exclusion : excludeErrorCodes) {
            if (line.contains(exclusion)) {
                return true;
            }
        }
        return false;
    }

    public File copyResourceFile(String resourceFileName, String targetDirectoryPath, String targetFileName) throws AgentException {
        File destinationFile = new File(targetDirectoryPath, targetFileName);
        try (InputStream initialStream = this.getClass().getClassLoader().getResourceAsStream(resourceFileName); OutputStream outStream = Files.newOutputStream(destinationFile.toPath())) {
            byte[] buffer = new byte[Objects.requireNonNull(initialStream).available()];
            //noinspection ResultOfMethodCallIgnored
            initialStream.read(buffer);
            outStream.write(buffer);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
        return destinationFile;
    }

    public String killProcessOnRemote(BaseConfiguration configuration, String pid) throws Exception {
        String killProcessCommand = GenericCommandBuilder.buildKillProcessCommand(pid);
        return connectionService.execSshCommand(configuration.getSession(), killProcessCommand, false, configuration);
    }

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

    public boolean isOracleInstanceUpOnRemote(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        return getOracleInstancePidOnRemote(vdbConfiguration, searchSid) > 0;
    }

    public long getOracleInstancePidOnRemote(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        String oracleProcessesList = getDbProcessesOnRemote(vdbConfiguration);
        String searchProcessName = "ora_pmon_" + searchSid;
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

    public String getDbProcessesOnRemote(VdbConfiguration vdbConfiguration) throws Exception {
        boolean isOracle = vdbConfiguration.getMountConfiguration().isOracle();
        String getDbProcessesCommand = isOracle ? GenericCommandBuilder.buildGetOracleProcessesCommand() : GenericCommandBuilder.buildGetPostgresProcessesCommand();
        String osUser = isOracle ? vdbConfiguration.getOracleVariables().getOsUser() : vdbConfiguration.getPostgresVariables().getOsUser();
        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get {0} processes script using command line", isOracle ? "Oracle" : "Postgres"));
        return connectionService.execSshCommand(vdbConfiguration.getSession(), getDbProcessesCommandAsOsUser, false, vdbConfiguration);
    }

    public String getFirstGroupForUser(VdbConfiguration configuration) throws AgentException, IOException, JSchException {
        String osUser = configuration.getOracleVariables().getOsUser();
        VolumeStatus volumeStatus = configuration.getVolumeStatus();
        String userGroupsOutput = connectionService.execSshCommand(configuration.getSession(), GenericCommandBuilder.buildGetGroupForUserCommand(osUser), true, configuration);
        if (StringUtils.isBlank(userGroupsOutput)) {
            throw new AgentException(MessageFormat.format("Failed to get groups to which ''{0}'' user belongs. No groups received.", osUser));
        }
        String[] groups = userGroupsOutput.split("\\s+");
        String group = Arrays.stream(groups)
                .filter(groupName -> "oinstall".equalsIgnoreCase(groupName))
                .findFirst()
                .orElse(groups[0]);
        volumeStatus.addLogMessage(MessageFormat.format("Found {0,number,#} group{1}, choose the first group from the list - {2}", groups.length, groups.length > 1 ? "s" : "", group));
        return group;
    }

    public void executeOsScriptIfParameterExist(SpecialParameters parameter, String stepName, VdbConfiguration vdbConfiguration, boolean ignoreExitCode) throws AgentException {
        AdvancedParam osScriptPathParam = vdbConfiguration.getAdvancedParams().stream()
                .filter(param -> parameter.name().equalsIgnoreCase(param.getName()))
                .findAny().orElse(null);
        if (osScriptPathParam != null) {
            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing OS {0} from parameter ''{1}'' with value ''{2}''.", stepName, parameter.name(), osScriptPathParam.getValue()), "TRACE");
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

            try {
                String osScriptOutput = connectionService.execSshCommand(vdbConfiguration.getSession(), osScriptPathParam.getValue(), true, vdbConfiguration);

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

    public void findAndInitializeSrcOracleSid(VdbConfiguration vdbConfiguration, String searchPath, String wildcardFilter) throws AgentException {
        String fileName = findOnlyOneFileOnRemote(vdbConfiguration, searchPath, wildcardFilter).getName();
        final String sidFromFileName = Utils.extractSidFromFileName(fileName, wildcardFilter);
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Previous SID: {0} (extracted from {1}/{2})", sidFromFileName, searchPath, fileName));
        vdbConfiguration.getOracleVariables().setOracleSrcSid(sidFromFileName);
    }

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
}
