package com.valnetra.cloud.agent.services;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.valnetra.cloud.agent.commons.model.StringParameters;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ProcessService {
    private final static Logger log = LoggerFactory.getLogger(ProcessService.class);

    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;


    private boolean startupIsCancelled(VdbConfiguration vdbConfiguration) {
        if (vdbConfiguration.getVolumeStatus().isForceStop())
            vdbConfiguration.getVolumeStatus().addLogMessage("StartVDB stopped because of forceStopVDB income request.", "WARNING");
        return vdbConfiguration.getVolumeStatus().isForceStop();
    }

    private void replacePfileValues(String oraclePFilePath, VdbConfiguration vdbConfiguration,
                                    final String target, boolean isClusterDatabase, boolean isRacToRac,
                                    boolean isFirstStart) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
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
        replaceMap.put("*.db_unique_name",
                MessageFormat.format("*.db_unique_name=''{0}''",
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_recovery_file_dest",
                MessageFormat.format("*.db_recovery_file_dest=''{0}/FRA''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10", "*.log_archive_dest_state_10='ENABLE'");
        // Releases 11 and below do not accept several newer parameters, so those keys are stripped
        // from the pfile.
        int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);
        if (oracleVersion <= 11) {
            removeKeysList.add("*.fal_server");
            removeKeysList.add("*._deferred_log_dest_is_valid");
            removeKeysList.add("*.log_archive_config");
            removeKeysList.add("*.remote_listener");
            removeKeysList.add("*.pga_aggregate_limit");
        }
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
        // local_listener is kept only when the user supplied it as an advanced parameter; it is
        // then written from the replace map.
        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        // Advanced parameters are applied after the defaults above, so a user value with the same
        // key overwrites the default entry in the replace map.
        addOracleOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);

        boolean addDefaultDbRecoveryFileDestSize = true;

        List<String> lines = new ArrayList<>();
        File pfile = new File(oraclePFilePath);
        try (
                FileReader fileReader = new FileReader(pfile);
                BufferedReader pfileReader = new BufferedReader(fileReader);
        ) {
            String line;
            //trailing comments (#) are cut off while reading
            while ((line = removeCommentFromTail(pfileReader.readLine())) != null) {
                //*.control_files='/u03/oradata/LURKER129/LURKER129/control01.ctl','/u03/oradata/LURKER129/LURKER129/control02.ctl'
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();
                    // Every numbered archive destination is dropped, case-insensitively; the map's
                    // log_archive_dest_10 entry is then appended at the end, so it replaces
                    // whatever the source pfile had.
                    if (key.matches("(?i)\\*\\.log_archive_dest_\\d+")) {
                        line = "";
                    } else if (removeKeysList.contains(key)) {
                        line = "";
                    } else if(!isRacToRac && line.contains(".__")) {
                        line = "";
                    } else if(!isRacToRac && isClusterDatabase && !key.startsWith("*.")) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        // The key is removed from the map once used, so only keys absent from the
                        // file remain to be appended after the loop; a key repeated in the file is
                        // replaced once and later copies are kept unchanged.
                        line = replaceMap.remove(key);
                    } else if (line.startsWith("*.control_files=")) {
                        //*.control_files='[ORG_DBFILE_PATH]/control01.ctl','/u04/oradata/[DBNAME]/[DBNAME]/control02.ctl'
                        line = changePathForMultipleFilesInParameterValue(line,
                                target, vdbConfiguration.getMountConfiguration().getTarget(), isFirstStart);
                    } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                        // A valid size in the file suppresses the 10G default; an invalid one is
                        // dropped, and the default is then added after the loop.
                        if(isValidDbRecoveryFileDestSize(line)) {
                            addDefaultDbRecoveryFileDestSize = false;
                        } else {
                            line = "";
                        }
                    } else if (line.startsWith("*.db_name")) {
                        String oldValue = split[1].replaceAll("'", "").trim();
                        String newValue = vdbConfiguration.getOracleVariables().getOracleDstSid().toUpperCase().trim();

                        // On later starts the name is rewritten only if it already matches the
                        // destination SID ignoring case; otherwise the original line is kept as
                        // is.
                        if (isFirstStart || oldValue.equalsIgnoreCase(newValue)) {
                            line = MessageFormat.format("*.db_name=''{0}''", newValue);
                        }

                    }

                }
                // Lines emptied by a rule above, and blank lines, are not written back.
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            if(addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=10G");
            }
            //Add key-value-s which not replaced in file
            lines.addAll(replaceMap.values());

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }

        // The file is overwritten only after it was read in full; a read failure leaves it
        // untouched.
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
     * Out-of-range or non-numeric values fall back to "0" with a warning; for example "150" and
     * "abc" both give "0", while "20" stays "20".
     */
    private String getEligibleJobQueueProcessesValue(String param) {
        try {
            int value = Integer.parseInt(param);
            if (value < 0 || value > 100) {
                log.warn("job_queue_processes value must be between 0 and 100");
                return "0";
            } else {
                return String.valueOf(value);
            }
        } catch (NumberFormatException ex) {
            log.warn("job_queue_processes value {} is not integer", param);
            return "0";
        }
    }

    /**
     * Fills the replace and remove collections in place; parameters named in SpecialParameters are
     * skipped entirely.
     */
    private void addOracleOptionalParameters(VdbConfiguration vdbConfiguration, Map<String, String> replaceMap, List<String> removeKeysList) {

        List<String> excludeParameters = Arrays.stream(SpecialParameters.values()).map(Enum::name).collect(Collectors.toList());
        List<String> stringParameters = Arrays.stream(StringParameters.values()).map(Enum::name).collect(Collectors.toList());
        vdbConfiguration.getVolumeStatus().addLogMessage("Exclude following parameters: " + StringUtils.join(excludeParameters, ", "), "DEBUG");


        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams().stream()
                .filter(advancedParam -> !excludeParameters.contains(advancedParam.getName()))
                .collect(Collectors.toList());
        boolean isJobQueueProcessParamAdded = false;
        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                // job_queue_processes is matched ignoring case and always written unquoted after
                // range checking; if absent it defaults to 0 below.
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
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=0");
        }
    }

    /**
     * Everything from the first "#" is cut, including a "#" inside a quoted value.
     */
    private String removeCommentFromTail(String line) {
        if (StringUtils.isNotBlank(line) && line.contains("#")) {
            return line.substring(0, line.indexOf("#"));
        }
        return line;
    }

    /**
     * Rewrites element i of the array in place and wraps it in single quotes.
     */
    private void replaceFoldersFromLeftSideOfPath(int removeFoldersFromLeftSideOfOriginalPath, String[] pathPrefixSplit, String[] parameterFilesSplit, int i) {
        String parameterFilePath = parameterFilesSplit[i];

        String[] oldPathSplitByParts = parameterFilePath.replaceAll("//", "/").split("/");

        if (oldPathSplitByParts.length > 0) {
            // The +1 also skips the empty element produced by a leading "/"; for example with
            // "/u01/a/b/f.dbf" and 2, the parts after "a" ("b", "f.dbf") are kept.
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts,
                    removeFoldersFromLeftSideOfOriginalPath + 1,
                    oldPathSplitByParts.length);

            String[] newPath = (String[]) ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            parameterFilesSplit[i] = MessageFormat.format("''{0}''", StringUtils.join(newPath, "/"));
        }
    }

    private String replaceFoldersFromLeftSideOfPath(String originalPath, String newDataPath,
                                                    int removeFoldersFromLeftSideOfOriginalPath) {
        String[] oldPathSplitByParts = originalPath.replaceAll("//", "/").split("/");
        String[] pathPrefixSplit = newDataPath.replaceAll("//", "/").split("/");

        if (oldPathSplitByParts.length > 0) {
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts,
                    removeFoldersFromLeftSideOfOriginalPath + 1,
                    oldPathSplitByParts.length);
            String[] newPath = (String[]) ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            return StringUtils.join(newPath, "/");
        }
        return originalPath;
    }

    /**
     * Only the file name of each path is kept and placed under newPathPrefix/dataDir, with quotes
     * restored; for example on first start '/x/c1.ctl','/y/c2.ctl' under /mnt and data becomes
     * '/mnt/data/c1.ctl_1','/mnt/data/c2.ctl_2'.
     */
    private String changePathForMultipleFilesInParameterValue(String wholeParameterLine, String dataDir,
                                                              String newPathPrefix, boolean addCounterToResultFilename) {
        // Quotes are stripped before splitting so that they do not remain inside the file names.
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
     * Valid means exactly one "=", a value starting with a digit, and a value whose digits are not
     * all zero; for example "5G" passes, while "0G" and "G5" fail.
     */
    private boolean isValidDbRecoveryFileDestSize(String line) {
        String[] lineSplit = line.split("=");
        return lineSplit.length == 2
                && StringUtils.isNotBlank(lineSplit[1])
                && lineSplit[1].trim().matches("\\d.*")
                && !lineSplit[1].replaceAll("[^\\d.]", "").trim().matches("0+");
    }

    /**
     * Returns null when no wallet.path file exists or the wallet directory does not fit either
     * case; otherwise it runs the restore script and returns the new wallet location.
     */
    private WalletConfiguration restoreWallet(VdbConfiguration vdbConfiguration) throws IOException, AgentException, JSchException {

        List<String> files = fileSystemService.remoteFindFiles(vdbConfiguration,
                vdbConfiguration.getMountConfiguration().getTarget(), "wallet.path");
        if (!CollectionUtils.isEmpty(files) && StringUtils.isNotBlank(files.get(0))) {
            String walletPathFile = files.get(0).trim();
            String[] fileContent = connectionService.execSshCommand(vdbConfiguration.getSession(), "cat " + walletPathFile, true, vdbConfiguration).split("\\n");
            // The first line of wallet.path is the source wallet path; the optional second line
            // names the WalletSource and must match an enum constant, or valueOf throws.
            String srcWalletPath = fileContent[0];
            WalletConfiguration.WalletSource walletSource = fileContent.length > 1 ?
                    WalletConfiguration.WalletSource.valueOf(fileContent[1].trim()) : null;
            List<String> walletFiles = fileSystemService.remoteFindFiles(vdbConfiguration,
                    vdbConfiguration.getMountConfiguration().getTarget() + "/wallet", "*");
            // The SQLNET case requires exactly two files in the wallet directory; a missing source
            // line counts as SQLNET.
            boolean sqlNetCase = walletFiles != null && walletFiles.size() == 2 && (walletSource == null || walletSource == WalletConfiguration.WalletSource.SQLNET);
            boolean walletRootCase = walletFiles != null && walletFiles.size() > 0 && WalletConfiguration.WalletSource.WALLET_ROOT.equals(walletSource);
            if (sqlNetCase || walletRootCase) {
                // The destination keeps the source parent directory and swaps the last segment for
                // the db unique name; for example /opt/w/ORCL with unique name VDB1 gives
                // /opt/w/VDB1.
                String srcWalletPathBase = srcWalletPath.substring(0, srcWalletPath.lastIndexOf("/") + 1);
                String dstWalletPath = srcWalletPathBase + vdbConfiguration.getOracleVariables().getDbUniqueName();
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

    private Map<String, List<String>> executeDatafilesOnlySelect(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException, JSchException {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String selectDatafilesOnlyScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String localSqlScriptPath = MessageFormat.format("{0}/{1}.acc", customTempDirectoryAbsolutePath, selectDatafilesOnlyScriptName);
        // This stays null if building the script fails, so cleanup in the finally block is given a
        // null path in that case.
        String remoteSqlScriptPath = null;
        String selectDatafilesOnlyScriptContent;
        String selectDatafilesOnlyScriptOutput;
        List<String> excludedErrorCodes;
        try {
            selectDatafilesOnlyScriptContent = selectDatafilesOnlyCommand(vdbConfiguration, localSqlScriptPath);

            remoteSqlScriptPath = vdbScriptsDirectoryPath + File.separator + selectDatafilesOnlyScriptName;
            connectionService.execScpCommand(vdbConfiguration.getSession(), localSqlScriptPath, remoteSqlScriptPath);

            //run the script through the remote sqlplus wrapper
            List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, localSqlScriptPath);
            excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
            // ORA-01109 is also ignored for this select, on a copy so the shared list is not
            // changed.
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

        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(selectDatafilesOnlyScriptOutput),
                excludedErrorCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat
                    .format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                            selectDatafilesOnlyScriptContent, selectDatafilesOnlyScriptOutput,
                            StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }

        // Only output lines marked with the datafile tag are kept; an empty result is treated as
        // failure.
        List<String> dataFiles =  getLines(selectDatafilesOnlyScriptOutput, ".*===datafile===.*", "===datafile===");

        if (dataFiles.isEmpty()) {
            throw new AgentException("Select datafiles only script return no required data for datafiles");
        }

        // A LinkedHashMap keeps insertion order for the single datafile entry.
        return new LinkedHashMap<String, List<String>>() {{
            put("===datafile===", dataFiles);
        }};
    }

}
