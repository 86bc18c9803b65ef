package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.AdvancedParam;
import com.valnetra.cloud.agent.commons.model.SpecialParameters;
import com.jcraft.jsch.JSchException;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;

    @Value("${server.port}")
    private int connectionPort;

    private String generateAlterDatabaseCommand(VdbConfiguration vdbConfiguration,
                                                Map<String, List<String>> oracleFiles, String dataDir) throws AgentException, IOException, InterruptedException {
        // The default is not a live db, so paths are rewritten against dataDir unless they are
        // under the pool folders.
        return generateAlterDatabaseCommand(vdbConfiguration, oracleFiles, dataDir, false);
    }

    private String generateAlterDatabaseCommand(VdbConfiguration vdbConfiguration,
                                                Map<String, List<String>> oracleFiles, String dataDir, boolean isLiveDb) throws AgentException, IOException {
        boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();

        StringBuilder scriptFileContent = new StringBuilder();

        // RAC-to-RAC clones skip the mount and end-backup steps, the service name and _omf
        // settings, and the final startup. Only the renames, flashback off, open and shutdown are
        // emitted for them.
        if(!isRacToRac) scriptFileContent.append("startup mount;\n");

        //rename files after clone
        for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
            for (String oldPath : oracleFilesEntry.getValue()) {

                if (StringUtils.isNotBlank(oldPath)) {
                    //live db files and files under main_pool/secondary_pool are moved onto the target by dropping leading folders
                    String newPath = (!isLiveDb && !oldPath.startsWith("/main_pool/") && !oldPath.startsWith("/secondary_pool/"))? changePathForMultipleFilesInValue(oldPath, dataDir,
                            vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "") :
                            replaceFoldersFromLeftSideOfPath(oldPath, vdbConfiguration.getMountConfiguration().getTarget(), 2);

                    // The datafile rename is applied only to the ===datafile=== section, and only
                    // when both the from and to values are set.
                    if (oracleFilesEntry.getKey().equals("===datafile===") && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
                        newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
                    }

                    // If before and after renaming is same, then don't generate alter rename
                    if (!oldPath.equalsIgnoreCase(newPath)) {
                        // With MessageFormat, each ''\\'''' pair writes the sequence '\'' around
                        // the path. This closes a single-quoted shell argument, adds an escaped
                        // quote and reopens it, so the script text has to be passed inside single
                        // quotes on the shell side.
                        scriptFileContent.append(MessageFormat.format("ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n", oldPath, newPath));
                    }
                }
            }
        }

        if(!isRacToRac) scriptFileContent.append("alter database end backup;\n");

        scriptFileContent.append("alter database flashback off;\n");

        scriptFileContent.append("alter database open;\n");

        if(!isRacToRac && !isLiveDb) {
            // The service name is set to the target SID and _omf is enabled in the spfile, which
            // takes effect at the startup that follows.
            scriptFileContent.append(MessageFormat.format("alter system set service_names=''\\''''{0}''\\'''';\n", vdbConfiguration.getOracleVariables().getOracleDstSid()));
            scriptFileContent.append(MessageFormat.format("alter system set \\\"_omf\\\" = {0} scope=spfile;\n", "enabled"));
        }

        scriptFileContent.append("shutdown immediate;\n");

        //start up again, only in mount mode for a live db whose source and target SIDs differ
        if(!isRacToRac) {
            boolean isSrcAndDstSidsAreDifferent = !vdbConfiguration.getOracleVariables().getOracleSrcSid().equalsIgnoreCase(vdbConfiguration.getOracleVariables().getOracleDstSid());
            // A live db whose source and target SIDs differ is left only mounted after the
            // restart. Every other non-RAC case opens fully. The SIDs are compared without regard
            // to case.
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
        File chpwdScriptLocal = null;
        String chpwdScriptRemote = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp;
        String chpwdScriptOutput;
        try {
            //prepare parameters and execution info
            startTimestamp = new Timestamp(System.currentTimeMillis());
            // The returned list is a copy, so the codes used here are logged as they are and stay
            // separate from later changes made elsewhere.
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
            // The parameter order SID, password, home, unique name, user is the order the script
            // receives them in.
            chpwdScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, chpwdScriptRemote, chpwdScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
            log.info("chpwdScriptOutput {}",chpwdScriptOutput);

            //check errors
            List<String> chpwdScriptExecutionErrors = getAnyErrorLines(chpwdScriptOutput, chpwdExcludeCodes);
            if (!chpwdScriptExecutionErrors.isEmpty()) {
                if (failOnError) {
                    // With failOnError the full output goes into the exception. Otherwise the same
                    // text is only logged as a WARNING and the output is still returned.
                    throw new AgentException(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", chpwdScriptLocal.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput));
                }
                vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", chpwdScriptLocal.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput) , "WARNING");
            } else {
                vdbConfiguration.getVolumeStatus().addLogMessage("Oracle change OraUserPassword script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + chpwdScriptOutput);
            }
        } finally {
            // The null checks are needed because the finally block also runs when the failure
            // happens before the local or remote path was assigned. Only the files that were
            // actually created are removed.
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
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get own process ID by open TCP port {0,number,#} using command line: {1}", connectionPort, command));

        String commandOutput = Utils.executeBashCommand(command, configuration.getVolumeStatus().getLogs());
        if (StringUtils.isNotBlank(commandOutput)) {
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
            // The output is split on LF or CRLF. Because the output is not blank here, the list
            // holds at least one entry, and anything other than exactly one PID is rejected.
            if (processList.size() == 1) {
                return processList.get(0);
            } else {
                // The found PIDs are joined into the message to show which processes matched the
                // port.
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
        String commandListsOfdProcessesFromOpenFiles = GenericCommandBuilder.buildListsOfdProcessesFromOpenFilesCommand(targetDirectory);
        configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}", targetDirectory, commandListsOfdProcessesFromOpenFiles));
        String commandOutput = Utils.executeBashCommand(commandListsOfdProcessesFromOpenFiles, configuration.getVolumeStatus().getLogs());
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
        String changeOwnerCommand = GenericCommandBuilder.changeOwnerCommand(osUser, osGroup, fileOrDirectoryPath);
        String outputChangeOwnerCommand = connectionService.execSshCommand(configuration.getSession(),
                changeOwnerCommand, true, configuration);
        // The command is expected to print nothing. Any output, even a warning, is treated as a
        // failure.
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
        File localSqlScriptPath = null;
        String remoteSqlScriptPath = null;
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp;
        String serviceNameScriptOutput;
        try {
            //prepare parameters and execution info
            startTimestamp = new Timestamp(System.currentTimeMillis());
            vdbConfiguration.getVolumeStatus().addLogMessage("Execute update Service Name script with no exclude codes.");

            localSqlScriptPath = copyResourceFile("oracle/vdb/restore_script_13_service_name.sh", customTempDirectoryAbsolutePath, "restore_script_13_service_name.sh");
            remoteSqlScriptPath = vdbScriptsDirectoryPath +  File.separator + "restore_script_13_service_name.sh";

            //Copy scripts to remote and make script executable
            connectionService.execScpCommand(vdbConfiguration.getSession(), localSqlScriptPath.getAbsolutePath(), remoteSqlScriptPath);
            changePermissionsOnRemote(vdbConfiguration,remoteSqlScriptPath);

            List<String> scriptParameters = new ArrayList<>();

            // The order home, SID, unique name is the order the script receives its parameters in.
            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleHome());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

            //Execute service name script
            serviceNameScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,remoteSqlScriptPath, scriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
            // The errors are filtered with the default VDB exclusion list, even though the log
            // message says that no codes are excluded. Any remaining error line aborts the run.
            List<String> scriptExecutionErrors = getAnyErrorLines(serviceNameScriptOutput, getCopyOfAllExcludedErrorCodesForVdb());
            if (!scriptExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.", localSqlScriptPath.getAbsolutePath(), StringUtils.join(scriptExecutionErrors, "; "), serviceNameScriptOutput));
            }
            vdbConfiguration.getVolumeStatus().addLogMessage("Oracle update Service Name script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + serviceNameScriptOutput);
        } finally {
            if (localSqlScriptPath != null)
                Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(localSqlScriptPath.getAbsolutePath()));

            if (remoteSqlScriptPath != null)
                fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(remoteSqlScriptPath));
        }
        return serviceNameScriptOutput;
    }

    /**
     * Extract 'service_name' from 'script12' output.
     *
     * @param script12Output  Output of 'restore_script_12.sh' script execution.
     * @param vdbConfiguration configuration of VDB to clone
     * @return Oracle 'service_name' from '===service_name===' section
     * @throws AgentException if no 'service_name' found
     */
    private String extractServiceNameFromOutput(String script12Output, VdbConfiguration vdbConfiguration) throws AgentException {
        List<String> serviceNameList = getLines(script12Output, ".*===service_name===.*", "===service_name===");
        String searchMask = vdbConfiguration.getOracleVariables().getOracleDstSid().toLowerCase();

        // A name starting with "<sid>." is preferred over a bare prefix match. For sid ORCL and
        // lines "orcl2", "orcl.example", the first pass picks "orcl.example", while a bare prefix
        // match alone could return "orcl2". Blank lines are skipped in both passes.
        String serviceName = serviceNameList.stream()
                .filter(StringUtils::isNotBlank).filter(s -> s.toLowerCase().startsWith(searchMask + ".")).findFirst()
                .orElse(null);
        if (null == serviceName) {
            // The fallback accepts any line starting with the SID. If none matches, the error
            // lists every line found so the caller can see what the query returned.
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
        // When no acc_nid_target parameter exists, a new parameter with value "/" is returned. The
        // name is matched without regard to case.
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
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        // The random 8-character name keeps concurrent runs from overwriting each other's script
        // in the local temp directory and in the remote scripts directory.
        String startupNoMountName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String startupNoMountPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, startupNoMountName);
        // The spfile is created at <target>/<dataDir>/<spfileName> from the temporary pfile. The
        // instance is then force-restarted in nomount from it so that the _omf change can be
        // written to that spfile before shutdown. The quote sequences follow the same shell
        // quoting as the rename statements.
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
        // The file is copied into the directory, so the remote path built above only holds because
        // both sides use the same generated file name.
        connectionService.execScpCommand(vdbConfiguration.getSession(), startupNoMountPath, vdbScriptsDirectoryPath);

        changeOwnerOnRemote(vdbConfiguration, startupNoMountPathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPathRemote);
        //exclude ORA-01507
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
        // ORA-01507 is tolerated only for this script. The list is a fresh copy, so adding to it
        // does not affect other callers.
        excludeCodes.add("ORA-01507");
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath +  File.separator + "sqlplus_wrapper.sh";
        String startupNoMountScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        // Both copies of the script are removed before the output is checked, so a failing run
        // still cleans up. An exception thrown while copying or executing skips this removal.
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
        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", regexFileFilter, searchPath));
        // The regex is matched against file names only. DIRECTORY makes the search descend into
        // every subdirectory.
        Collection<File> files = FileUtils.listFiles(new File(searchPath), new RegexFileFilter(regexFileFilter), DirectoryFileFilter.DIRECTORY);
        if (files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", regexFileFilter, searchPath));
        }
        if (files.size() > 1) {
            List<String> pathList = files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]", regexFileFilter, searchPath, StringUtils.join(pathList, " ; ")));
        }
        // This get() cannot fail, because the checks above leave exactly one file.
        File file = files.stream().findFirst().get();
        vdbConfiguration.getVolumeStatus().addLogMessage("Search " + regexFileFilter + " found exactly one file: " + file.getAbsolutePath());
        return file;
    }
    
}
