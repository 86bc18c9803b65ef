package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.jcraft.jsch.JSchException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

    private final FileSystemService fileSystemService;
    private final ConnectionService connectionService;

    /**
     * Builds the rename script from oracleFiles, copies it to the scripts directory under the
     * mount target and runs it through sqlplus_wrapper.sh. Any error line not matched by
     * excludeCodes raises an AgentException.
     */
    private void renameAndAlterDatafiles(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> excludeCodes)
            throws AgentException, IOException, InterruptedException, JSchException {


        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";

        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        String sqlScriptName = MessageFormat.format("{0}/{1}.acc", customTempDirectoryAbsolutePath, Utils.generateRandomId(8));
        String localSqlScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, sqlScriptName);
        String remoteSqlScriptPath = vdbScriptsDirectoryPath + File.separator + sqlScriptName;

        try {
            String alterDatafilesScriptContent = createFileWithAlterDatafilesOnlyCommands(vdbConfiguration, localSqlScriptPath, oracleFiles, dataDir);
            connectionService.execScpCommand(vdbConfiguration.getSession(), localSqlScriptPath, remoteSqlScriptPath);


            List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, localSqlScriptPath);

            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                    localSqlScriptPath,
                    String.join(", ", excludeCodes)));

            String alterDatafilesScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

            vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles executed in {0}",
                    Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

            // Only error lines whose codes are not in excludeCodes count as failures. An empty
            // result means success even if the output held excluded errors.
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
     * The check runs on the agent's own file system, at the mount target path, not over the SSH
     * session. It returns true only when rds_info.json exists there.
     */
    public boolean isRdsSource(VdbConfiguration vdbConfiguration) {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        return rdsInfoFile.exists();
    }

    /**
     * Writes a one-line init<SID>.ora that points at the spfile inside the data directory of the
     * VDB, and places it in ORACLE_HOME/dbs. Returns that remote path.
     */
    private String createOracleInitFile(VdbConfiguration vdbConfiguration, String vdbTargetPath, String dataDir, String oldSpfileName) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
        String initFileName = MessageFormat.format("init{0}.ora", vdbConfiguration.getOracleVariables().getOracleDstSid());
        String initFileNameRemotePath = MessageFormat.format(
                "{0}/dbs/{1}",
                vdbConfiguration.getOracleVariables().getOracleHome(),
                initFileName);

        // For example, target /mnt/vdb, dataDir data and spfile spfileORCL.ora give
        // "spfile=/mnt/vdb/data/spfileORCL.ora".
        String initFileContent = MessageFormat.format("spfile={0}/{1}/{2}", vdbTargetPath, dataDir, oldSpfileName);

        File initFileNameLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, initFileName));
        FileUtils.write(initFileNameLocal, initFileContent, Charsets.UTF_8);

        // The file is copied into the target directory first. It is then moved as the Oracle OS
        // user, so the final file in ORACLE_HOME/dbs is created by that user.
        connectionService.execScpCommand(vdbConfiguration.getSession(), initFileNameLocal.getAbsolutePath(), vdbTargetPath);
        changeOwnerOnRemote(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbTargetPath, initFileName), vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        // mv -f overwrites any existing init file with the same name.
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
     * Writes a "create pfile ... from spfile ..." statement and copies it to the scripts
     * directory, owned by the Oracle OS user. It returns the remote path but does not run it.
     */
    private String createOracleTemporaryPFile(VdbConfiguration vdbConfiguration, String oldSidFileName, String dataDir, String expectedPFilePathRemote) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        String sqlScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String sqlScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, sqlScriptName);
        // In MessageFormat, '' yields one quote, so each ''\\'''' sequence comes out as '\''
        // around a value. Placeholders {2} and {3} are swapped in the path, which becomes
        // target/dataDir/oldSidFileName.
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

    private void executeOracleTemporaryPFileScript(VdbConfiguration vdbConfiguration, String sqlScriptFilePath)
            throws AgentException, IOException, JSchException {

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        // The method works on a copy, so adding codes here cannot change the shared exclude list.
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
     * Mounts the instance, optionally with the given pfile, and selects the online redo logs,
     * datafiles, tempfiles and db_unique_name. Each row is prefixed with a marker so the output
     * can be split by type. It can also shut the instance down immediately afterwards.
     */
    private Map<String, List<String>> executeValuesSelect(VdbConfiguration vdbConfiguration, List<String> rmList, boolean shutdownImmediate, String pfilePath) throws Exception {
        String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String selectFilesScriptName = MessageFormat.format("{0}.acc", Utils.generateRandomId(8));
        String selectFilesScriptPath = MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, selectFilesScriptName);
        // Placeholder {5} is appended directly after "startup mount". It is empty when pfilePath
        // is blank, giving a plain "startup mount".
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
                "===logfile===", "===datafile===", "===tempfile===", "===db_unique_name===",
                shutdownImmediate ? "shutdown immediate;" : "",
                StringUtils.isNotBlank(pfilePath) ? MessageFormat.format(" pfile=''\\''''{0}''\\''''\n", pfilePath) : ""
        );
        scriptFileContent = Utils.changeBackAllEscapedCharacters(scriptFileContent);

        FileUtils.write(new File(selectFilesScriptPath), scriptFileContent, Charsets.UTF_8);

        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        String startupNoMountPathRemote = MessageFormat.format("{0}/{1}", vdbScriptsDirectoryPath, selectFilesScriptName);
        connectionService.execScpCommand(vdbConfiguration.getSession(), selectFilesScriptPath, vdbScriptsDirectoryPath);
        changeOwnerOnRemote(vdbConfiguration, startupNoMountPathRemote, vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getOracleVariables().getOsUser());

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPathRemote);

        // The caller's rmList receives the local script path, so the caller can still remove it if
        // this method throws before its own cleanup.
        rmList.add(selectFilesScriptPath);
        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();

        // ORA-01109 is tolerated on top of the standard exclusions. With shutdownImmediate,
        // shutting down a database that is only mounted reports that the database is not open.
        excludedErrorCodes.add("ORA-01109");

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})",
                selectFilesScriptPath,
                String.join(", ", excludedErrorCodes)));

        String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath + File.separator + "sqlplus_wrapper.sh";
        String selectFilesScriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript, sqlplusWrapperScriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());

        vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Select files script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(selectFilesScriptOutput), excludedErrorCodes);

        // Both copies are removed before the error check, so a script that ran but reported errors
        // still leaves no files behind.
        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(selectFilesScriptPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(startupNoMountPathRemote));

        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}", scriptFileContent, selectFilesScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }

        List<String> logFiles = getLines(selectFilesScriptOutput, ".*===logfile===.*", "===logfile===");
        List<String> dataFiles = getLines(selectFilesScriptOutput, ".*===datafile===.*", "===datafile===");
        List<String> tempFiles = getLines(selectFilesScriptOutput, ".*===tempfile===.*", "===tempfile===");

        // Online logs and datafiles are mandatory. Tempfiles may be absent and are returned as an
        // empty list.
        if (logFiles.isEmpty() || dataFiles.isEmpty()) {
            throw new AgentException(MessageFormat.format("Select Oracle files script return no required data for {0} {1}",
                    logFiles.isEmpty() ? "logFiles" : "",
                    dataFiles.isEmpty() ? "dataFiles" : ""));
        }

        // The LinkedHashMap keeps insertion order, so later scripts handle log files, then
        // datafiles, then tempfiles. The double-brace form creates an anonymous subclass.
        return new LinkedHashMap<String, List<String>>() {{
            put("===logfile===", logFiles);
            put("===datafile===", dataFiles);
            put("===tempfile===", tempFiles);
        }};
    }

    /**
     * Emits one ALTER DATABASE RENAME FILE per non-blank path whose relocated path differs. It
     * writes the script through the shell and returns the generated content.
     */
    private String createFileWithAlterDatafilesOnlyCommands(VdbConfiguration vdbConfiguration, String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
            throws AgentException, IOException, InterruptedException {
        StringBuilder scriptFileContent = new StringBuilder();

        for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
            for (String oldPath : oracleFilesEntry.getValue()) {
                if(StringUtils.isNotBlank(oldPath)) {
                    // Every path is moved under target/dataDir, keeping only its file name. Quotes
                    // added by the helper are stripped again here.
                    String newPath = changePathForMultipleFilesInValue(oldPath, dataDir, vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("\'", "");
                    // The datafile name substitution applies only to datafiles, and only when both
                    // the rename-from and rename-to values are set.
                    if (oracleFilesEntry.getKey().equals("===datafile===")
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
                            && StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {

                        newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
                    }
                    // A path that differs only by letter case counts as unchanged and gets no
                    // RENAME statement.
                    if (!oldPath.equalsIgnoreCase(newPath)) {
                        scriptFileContent.append(MessageFormat.format("ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n", oldPath, newPath));
                    }
                }
            }
        }

        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
    }

    /**
     * Renames the datafile on the agent's local file system and returns the new path. A path with
     * no "/" is returned unchanged and nothing is moved.
     */
    private String renameFileAndChangeDatafileName(VdbConfiguration vdbConfiguration, String newPath) throws AgentException, IOException {
        int lastSlashIndex = newPath.lastIndexOf("/");
        if(lastSlashIndex!=-1) {
            Path fileToRename = Paths.get(newPath);

            // The file must already exist at its relocated path. Otherwise an exception is thrown
            // before any move happens.
            if(!Files.exists(fileToRename)) {
                throw new AgentException(MessageFormat.format("Target datafile does not exist at expected path: {0}", fileToRename.toAbsolutePath()));
            }

            String fileName = newPath.substring(lastSlashIndex + 1);
            // The rename-from value is used as a regular expression, and every match in the file
            // name is replaced. For example, from "ORCL" and to "VDB" turn "ORCL_users01.dbf" into
            // "VDB_users01.dbf".
            fileName = fileName.replaceAll(vdbConfiguration.getOracleVariables().getDatafileRenameFrom(), vdbConfiguration.getOracleVariables().getDatafileRenameTo());

            String filePath = newPath.substring(0, lastSlashIndex + 1);

            newPath = filePath + fileName;

            // REPLACE_EXISTING overwrites a file that already has the new name.
            Path renamedFile = Files.move(fileToRename, Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);

            if(!Files.exists(renamedFile)) {
                throw new AgentException(MessageFormat.format("Cannot rename target datafile from ''{0}'' to ''{1}''", fileToRename.toAbsolutePath(), renamedFile.toAbsolutePath()));
            }
        }
        return newPath;
    }

    /**
     * Handles comma-separated path lists. For example, "'/u01/a.dbf','/u02/b.dbf'" with prefix
     * /mnt/vdb and dataDir data becomes "'/mnt/vdb/data/a.dbf','/mnt/vdb/data/b.dbf'".
     */
    private String changePathForMultipleFilesInValue(String wholeParameterLine, String dataDir, String newPathPrefix) {
        String parameterValue = wholeParameterLine.replaceAll("\'", "");
        String[] parameterFilesSplit = parameterValue.split(",");
        for(int i=0; i<parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            // Splitting yields no parts only for an entry made entirely of slashes. Such an entry
            // is left as it was.
            if(oldPathSplitByParts.length>0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
            }
        }
        return StringUtils.join(parameterFilesSplit, ",");
    }

    private String createFileByShell(VdbConfiguration vdbConfiguration, String scriptFilePath, String scriptFileContent) throws AgentException, IOException {
        String createFileOutputAsOracleOutput = createFileByCommandLine(vdbConfiguration, scriptFilePath, scriptFileContent);
        // Any output at all from the file-creation command is treated as a failure.
        if(StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
            throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", scriptFilePath, createFileOutputAsOracleOutput));
        }
        return scriptFileContent;
    }

    /**
     * Generates the alter database and service name statements, runs them through
     * sqlplus_wrapper.sh and then removes both script copies. It fails on any error not matched by
     * excludeCodes.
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

        // Cleanup happens before the error check, so the script files are removed even when the
        // run reported Oracle errors.
        Utils.removeFilesSilently(vdbConfiguration.getVolumeStatus(), Collections.singletonList(alterDatabaseScriptPath));
        fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(alterDatabasePathRemote));

        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute alter database Script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}", alterDatabaseScriptContent, alterDatabaseScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

}
