/*
 * Builds shell command strings, and in a few cases argument lists, that the agent runs on the host
 * to mount storage, manage files and processes, and drive Oracle tools (sqlplus, an RMAN script),
 * Postgres psql and SQL Server PowerShell. Almost every builder first checks the host OS and
 * throws AgentException when it does not match, so the failure comes before any command exists.
 * The SQL text builders return plain strings meant to be wrapped by buildSqlPlusCommand, and their
 * escaping assumes that wrapper: single quotes written as '\'' to survive bash -c, and dollar
 * signs written as \$ to survive echo "...". The class holds no state.
 */
package com.valnetra.cloud.agent.commons;

import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.GiOracleVariables;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.OraclePdb;
import com.valnetra.cloud.agent.commons.model.VdbDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.VolumeType;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

public final class GenericCommandBuilder {
    public static final String START_DB_COMMAND = "STARTUP MOUNT";
    public static final String SHUTDOWN_DB_COMMAND = "SHUTDOWN IMMEDIATE";

    /**
     * Shared guard for Unix-only builders; SystemUtils.IS_OS_UNIX is false on Windows, and the
     * message quotes the os.name property. AgentException must be unchecked, since builders
     * without a throws clause still call this.
     */
    private static void checkOperationSystemAndThrowException() throws AgentException {
        if (!SystemUtils.IS_OS_UNIX) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
    }

    public static String buildCreateDirectoryPlainCommand(String path, boolean asRoot) {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("{0}mkdir -p {1}", (asRoot) ? "sudo " : "", path);
    }

    public static String buildUnmountCommand(String mountPath) {
        checkOperationSystemAndThrowException();
        return "sudo umount -lf " + mountPath;
    }

    /**
     * Returns an argv list for process execution with no sudo, unlike the string form below, which
     * runs under sudo.
     */
    public static List<String> buildAllMountedFilesystems() {
        checkOperationSystemAndThrowException();
        return Arrays.asList("mount", "-l");
    }

    public static String buildAllMountedFilesystemsCommand() {
        checkOperationSystemAndThrowException();
        return "sudo mount -l";
    }

    public static String buildBashExecuteAsUser(String osUser, String bashCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        // The command sits inside single quotes in bash -c, so a bashCommand containing a single
        // quote would end the quoted section early.
        return MessageFormat.format("sudo -Eu {0} bash -c  ''{1}''", osUser, bashCommand);
    }

    /**
     * The list form passes bashCommand as one argv element, so no shell quoting is applied to it.
     */
    public static List<String> buildBashCommandsExecuteAsUser(String osUser, String bashCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        return Arrays.asList("sudo", "-Eu", osUser, "bash", "-c", bashCommand);
    }

    public static String buildResetDirectoryPermissionsCommand(String directory, String permissions) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("sudo chmod -R {0} {1}", permissions, directory);
    }

    public static String buildRmanScriptRunCommand(GiConfiguration giConfiguration, String scriptFileName, WalletConfiguration walletConfiguration) throws AgentException {
        checkOperationSystemAndThrowException();
        // Keeps only non-blank PDB names, each in single quotes; e.g. PDB1, blank, PDB2 gives
        // 'PDB1','PDB2'. A null, empty or all-blank list becomes NA below.
        List<String> pdbNames = CollectionUtils.isEmpty(giConfiguration.getOraclePdbParameters()) ? null : giConfiguration.getOraclePdbParameters().stream().map(OraclePdb::getPdbName).filter(StringUtils::isNotBlank).map(s -> "'" + s + "'").collect(Collectors.toList());
        // Placeholder {0}, the mount target, appears twice: as the directory holding the script
        // and as the fourth script argument. Positional arguments follow: parallel count, SID,
        // home dir, target, volume type, RMAN connect string, wallet path, compression flag,
        // wallet source, PDB list; absent wallet fields become NA.
        return MessageFormat.format("{0}/{1} \"{2}\" \"{3}\" \"{4}\" \"{0}\" \"{5}\" \"{6}\" \"{7}\" \"{8}\" \"{9}\" \"{10}\"",
                giConfiguration.getMountConfiguration().getTarget(),
                scriptFileName,
                giConfiguration.getParallelProcessNo(),
                giConfiguration.getDatabaseConfiguration().getDbSid(),
                giConfiguration.getDatabaseConfiguration().getDbHomeDir(),
                giConfiguration.getVolumeType(),
                getRmanTargetString(giConfiguration),
                walletConfiguration != null ? walletConfiguration.getPath() : "NA",
                giConfiguration.getDatabaseConfiguration().isCompression(),
                walletConfiguration != null ? walletConfiguration.getSource() : "NA",
                CollectionUtils.isEmpty(pdbNames) ? "NA" : String.join(",", pdbNames));
    }

    private static String getRmanTargetString(GiConfiguration giConfiguration) {
        // Standby volumes connect as sys with the stored password; every other volume uses "/",
        // the OS-authenticated connection.
        return VolumeType.isStandby(giConfiguration) ? MessageFormat.format("{0}/{1}","sys", giConfiguration.getDatabaseConfiguration().getPassword()) : "/";
    }

    public static String buildRemoveFileCommand(List<String> rmList) throws AgentException {
        checkOperationSystemAndThrowException();
        // Paths are joined with single spaces, so a path containing a space is split by the shell
        // into separate operands.
        return MessageFormat.format("sudo rm -f {0}", StringUtils.join(rmList, " "));
    }

    public static String buildRemoveFilesOrDirectoriesCommand(List<String> rmList) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("sudo rm -rf {0}", StringUtils.join(rmList, " "));
    }

    public static String buildOracleBashExecuteAsUserWithParams(GiOracleVariables giOracleVariables, String command) throws AgentException {
        checkOperationSystemAndThrowException();
        // ORACLE_HOME is oracleBase and oracleHome joined with no separator; e.g. base /u01/app
        // and home /product/db_1 give /u01/app/product/db_1, whose bin and lib are prepended to
        // PATH and LD_LIBRARY_PATH. -E keeps these variables for the target user.
        return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}{2}/bin:$PATH LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''{4}''",
                giOracleVariables.getOracleSid(),
                giOracleVariables.getOracleBase(),
                giOracleVariables.getOracleHome(),
                giOracleVariables.getOsUser(), command);
    }

    /**
     * Same command as the overload above, but with the values passed one by one instead of taken
     * from GiOracleVariables.
     */
    public static String buildOracleBashExecuteAsUserWithParams(String osUser, String oracleSid, String oracleBase, String oracleHome, String command) throws AgentException {
        checkOperationSystemAndThrowException();
        return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}{2}/bin:$PATH LD_LIBRARY_PATH={1}{2}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''{4}''",
                oracleSid,
                oracleBase,
                oracleHome,
                osUser, command);
    }

    public static String buildGetRmanProcessesCommand() throws AgentException {
        checkOperationSystemAndThrowException();
        // The final grep -v grep drops the grep process itself, whose own command line contains
        // "rman".
        return "ps -ef | grep rman | grep -v grep";
    }

    public static String buildKillProcessCommand(String pid) {
        checkOperationSystemAndThrowException();
        // Signal 9 ends the process at once, with no chance for it to clean up.
        return "sudo kill -9 " + pid;
    }

    public static String buildListsOfProcessesFromOpenFilesCommand(String directory) throws AgentException {
        checkOperationSystemAndThrowException();
        return "lsof -t " + directory;
    }

    public static String buildProcessesIdByTcpPortCommand(int port) throws AgentException {
        checkOperationSystemAndThrowException();
        // The # pattern stops locale grouping; without it port 1521 would format as 1,521 in US
        // locale.
        return MessageFormat.format("lsof -i tcp:{0,number,#} -t", port);
    }

    public static String getWalletLocationFromSqlnetOraFileContent() throws AgentException {
        checkOperationSystemAndThrowException();
        // $ORACLE_HOME is expanded by the shell that runs this line, so it must be set in that
        // environment.
        return "cat $ORACLE_HOME/network/admin/sqlnet.ora | grep '^ENCRYPTION_WALLET_LOCATION*'";
    }

    public static String selectDbUniqueNameCommand() {
        // set lin and linesize widen the output so the row is not wrapped, and set define off
        // stops & being read as a substitution variable. The quoted marker is prepended to
        // db_unique_name so its output line can be told apart from other sqlplus output.
        return MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', db_unique_name) from v\\$database;\n", "===db_unique_name===");
    }

    public static String selectWalletRootCommand() {
        // The parameter name wallet_root is passed as a second argument so it gets the same '\''
        // quoting as the marker.
        return MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', VALUE) from V\\$PARAMETER WHERE NAME = ''\\''''{1}''\\'''' ;\n", "===wallet_root===", "wallet_root");
    }

    public static String selectWalletStatusCommand() {
        // Unlike its siblings this query carries no set lines, so its output uses the session's
        // default line size.
        return MessageFormat.format("SELECT CONCAT(''\\''''{0}''\\'''', STATUS) from v\\$encryption_wallet; ", "===wallet_status===");
    }

    public static String selectOraclePdbNames() {
        return MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', NAME) from V\\$PDBS WHERE con_id > 2 ;\n", "===pdb_name_key===");
    }

    public static String showParameterCommand(List<String> parameters) {
        // Each name becomes "show parameter X; " and the lines are joined by newlines; an empty
        // list yields an empty string.
        return StringUtils.join(parameters.stream().map(p -> MessageFormat.format("show parameter {0}; ", p)).collect(Collectors.toList()), "\n");
    }

    public static String selectDbSizeCommand() {
        return MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', SUM(bytes)) \n" +
                "FROM \n" +
                "  (SELECT bytes FROM v\\$tempfile \n" +
                "  UNION ALL \n" +
                "  SELECT bytes FROM v\\$log \n" +
                "  UNION ALL \n" +
                "  SELECT bytes FROM v\\$datafile \n" +
                "  UNION ALL \n" +
                "  SELECT (block_size * file_size_blks) AS bytes FROM v\\$controlfile\n" +
                "  );\n", "===db_size===");
    }

    public static String buildCreateFileCommand(String path, String content) throws AgentException {
        checkOperationSystemAndThrowException();
        // Content sits in double quotes, so $ and backticks in it are expanded by the shell, and >
        // overwrites any existing file.
        return MessageFormat.format("echo \"{0}\" > {1}", content, path);
    }

    public static String buildSqlPlusCommand(GiDatabaseConfiguration giDatabaseConfiguration, String sqlPlusCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        // The SQL is echoed into sqlplus connected as sysdba via OS authentication, with the
        // environment built from the SID, home dir and OS user of the configuration.
        return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1} PATH={1}/bin:$PATH LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {2} bash -c  ''echo \"{3}\" | {1}/bin/sqlplus / as sysdba''",
                giDatabaseConfiguration.getDbSid(),
                giDatabaseConfiguration.getDbHomeDir(),
                giDatabaseConfiguration.getOsUser(),
                sqlPlusCommand);
    }

    public static String buildSqlPlusCommand(VdbDatabaseConfiguration vdbDatabaseConfiguration, String sqlPlusCommand) throws AgentException {
        checkOperationSystemAndThrowException();
        // Same wrapper as above, reading SID, home and user from VdbDatabaseConfiguration.
        return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1} PATH={1}/bin:$PATH LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {2} bash -c  ''echo \"{3}\" | {1}/bin/sqlplus / as sysdba''",
                vdbDatabaseConfiguration.getOracleSid(),
                vdbDatabaseConfiguration.getOracleHome(),
                vdbDatabaseConfiguration.getOsUser(),
                sqlPlusCommand);
    }

    public static String buildPostgresInlineSqlFullCommand(String dbHomeDir, int port, String dbUser, String dbPassword, String sqlText) {
        checkOperationSystemAndThrowException();
        // -t prints tuples only, without headers or footers, and -c runs the single statement; the
        // port uses # so 5432 is not grouped as 5,432.
        return MessageFormat.format("cd {0}/bin ; psql \"host=localhost port={1,number,#} user={2} password={3}\" -t -c \"{4}\"",
                dbHomeDir, port, dbUser, dbPassword, sqlText);
    }

    public static String buildMsSqlInlineSqlCommand(String sqlText, String instanceName) {
        // Unlike the other builders this one accepts only Windows and returns a PowerShell
        // Invoke-Sqlcmd call.
        if (SystemUtils.IS_OS_WINDOWS) {
            return MessageFormat.format("Invoke-Sqlcmd -ServerInstance \"{0}\" -Query \"\"{1}\"\"", instanceName, sqlText);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String changeOwnerCommand(String owner, String group, String srcPath) {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("sudo chown -R {0}:{1} {2}", owner, group, srcPath);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String changeAccessPermissionOnDirectoryCommand(String directoryPath, String mode) {
        if (SystemUtils.IS_OS_UNIX) {
            // Applies the mode only to directories found under the path, leaving files unchanged,
            // unlike chmod -R.
            return MessageFormat.format("sudo chmod {0} $(sudo find {1} -type d)", mode, directoryPath);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildCreateEmptyFileCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("touch {0}", path);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildGetOracleProcessesCommand() {
        if (SystemUtils.IS_OS_UNIX) {
            return "ps -A -o args:80,pid | grep pmon | grep -v grep";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildGetOracleConfiguredInstanceCommand() {
        if (SystemUtils.IS_OS_UNIX) {
            return "cat /etc/oratab";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildFsxMountCommand(MountConfiguration mountConfiguration, boolean isClusterDB) throws AgentException {
        checkOperationSystemAndThrowException();
        // Custom mount options take precedence and ignore isClusterDB; placeholders are reordered
        // so the options come before the source, which comes from buildFsxSource instead of
        // getSource.
        if (StringUtils.isNotBlank(mountConfiguration.getMountOpt())) {
            return MessageFormat.format("sudo mount {2} {0} {1} ",
                    mountConfiguration.buildFsxSource(),
                    mountConfiguration.getTarget(),
                    mountConfiguration.getMountOpt());
        }
        if (isClusterDB) {
            // Cluster mounts set actimeo=0, turning off NFS attribute caching, with 32 KiB read
            // and write sizes.
            return MessageFormat.format("sudo mount -t nfs -o rw,bg,hard,nointr,rsize={2,number,#},wsize={3,number,#},timeo={4,number,#},actimeo={5,number,#} {0} {1}",
                    mountConfiguration.getSource(),
                    mountConfiguration.getTarget(),
                    32768, 32768, 600, 0);
        }

        // Non-cluster mounts force NFSv3 over TCP with nolock; timeo=600 is in tenths of a second.
        return MessageFormat.format("sudo mount -t nfs -o rw,bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo={2,number,#},nolock {0} {1} ",
                mountConfiguration.getSource(),
                mountConfiguration.getTarget(),
                600);
    }

    public static String buildGetPostgresProcessesCommand() {
        if (SystemUtils.IS_OS_UNIX) {
            return "ps -A -o args:80,pid | grep postgres | grep -v grep";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildGetGroupForUserCommand(String osUser) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            // Prints the user's group names separated by spaces.
            return MessageFormat.format("id -Gn {0}", osUser);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildGrantExecutionPermissionsCommand(String fileOrDirectory, String option) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("sudo chmod -R {0} {1}", option, fileOrDirectory);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    public static String buildOraHomeVersionCommand(String dbHome, String osUser) {
        if (SystemUtils.IS_OS_UNIX) {
            // sqlplus -v prints the client version without connecting to a database.
            return MessageFormat.format("sudo ORACLE_HOME={0} -Eu {1} bash -c  ''{0}/bin/sqlplus -v''", dbHome, osUser);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildFindCommand(String path, @NotNull String wildcard) throws AgentException {
        checkOperationSystemAndThrowException();
        // A blank path falls back to the current directory; the pattern is single-quoted so the
        // shell does not expand it, and errors are discarded.
        return MessageFormat.format("find {0} -name ''{1}'' -print 2>/dev/null", StringUtils.isBlank(path) ? "." : path, wildcard);
    }

    public static String buildRemoteDirectoryExistAndNotEmptyCommand(String directoryAbsolutePath) throws AgentException {
        checkOperationSystemAndThrowException();

        // -A lists all entries except . and .., and errors are discarded, so empty output covers
        // both a missing and an empty directory.
        return MessageFormat.format("ls -A {0} 2> /dev/null", directoryAbsolutePath);
    }


    public static String buildBashExecuteAsUserWithDbParams(String osUser, String oracleSid, String oracleHome, String dbUniqueName, String command, String additionalVariable) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            // ORACLE_UNQNAME and the extra variable are each added, with a leading space, only
            // when non-blank; e.g. SID ORCL, home /u01/h, unique name ORCL_A gives ORACLE_SID=ORCL
            // ORACLE_HOME=/u01/h ORACLE_UNQNAME=ORCL_A. -i runs a login shell instead of keeping
            // the caller's environment via -E.
            return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2}{3} -i -u {4} bash -c  ''{5}''",
                    oracleSid, oracleHome,
                    StringUtils.isBlank(dbUniqueName) ? StringUtils.EMPTY : " ORACLE_UNQNAME=" + dbUniqueName,
                    StringUtils.isBlank(additionalVariable) ? StringUtils.EMPTY : " " + additionalVariable,
                    osUser,
                    command);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    private GenericCommandBuilder() {
        // Throwing here blocks instantiation even through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
