package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The logic that relates to the volume operations
 *
 */
@Service
@AllArgsConstructor
public class FileSystemService {

    private static final Logger log = LoggerFactory.getLogger(FileSystemService.class);

    /**
     * The dependency injection bean, used to allow us to connect to remote hosts
     */
    private final ConnectionService connectionService;

    public static final String SCRIPTS_DIRECTORY = "/scripts";

    /**
     * Check whether the given directory exists already and is empty or not
     * @param configuration the configuration that contains the connection and mount points data
     * @return whether the directory is OK to write to or not
     * @throws IOException if there is an issue working with the files or streams
     * @throws JSchException if the connection itself experienced an issue
     */
    private boolean isDirectoryAvailable(BaseConfiguration configuration) throws IOException, JSchException {
        // The test prints TRUE or FALSE, and Boolean.parseBoolean reads only a case-insensitive
        // "true" as true, so any other output, including an empty result, counts as a missing
        // directory. Newlines are stripped first so the trailing line break does not spoil the
        // parse.
        String result = connectionService.execSshCommandWithMockedLogs(configuration.getSession(), MessageFormat.format("sudo test -d {0} && echo 'TRUE' || echo 'FALSE'", shellQuote(configuration.getMountConfiguration().getTarget())), true).replaceAll("\n", "");
        if (Boolean.parseBoolean(result)) {
            // ls -A lists hidden entries but not "." and "..", so an empty output means the
            // directory holds nothing at all.
            String files = connectionService.execSshCommandWithMockedLogs(configuration.getSession(), MessageFormat.format("sudo ls -A {0}", shellQuote(configuration.getMountConfiguration().getTarget())), true).replaceAll("\n", "");
            return StringUtils.isEmpty(files);
        }
        // A directory that does not exist yet is reported as available, because it can still be
        // created.
        return true;
    }

    /**
     * Wrap a value in single quotes so that the remote shell treats it as one literal word
     * @param value the value to quote
     * @return the quoted value
     */
    private static String shellQuote(String value) {
        // Each embedded single quote closes the quoted word, emits a double-quoted quote, then
        // reopens, so "it's" becomes 'it'"'"'s'. A null value becomes the literal word 'null',
        // because String.valueOf is used.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * Create the mount directory and mount the file system
     * @param mountConfiguration mounted directory details (source, target and mount options)
     * @param session connection to the remote host
     * @param logs the log container to write to, may be null
     * @param isClusterDB whether the database is clustered or not
     * @throws Exception if any issue occurred during the creation of the directory/mount command executions
     */
    public void createDirectoryAndMount(MountConfiguration mountConfiguration, Session session, List<String> logs, boolean isClusterDB) throws Exception {
            //create the target dir for mount
            if (logs != null) {
                logs.add(Utils.currentTimestampBlock(MessageFormat.format("Create target directory ''{0}''", mountConfiguration.getTarget()), "DEBUG"));
            }
            // The directory is created before mounting because the mount needs an existing target.
            // Any failure here stops the method before the mount is attempted.
            try {
                connectionService.execSshCommand(
                        session,
                        GenericCommandBuilder.buildCreateDirectoryPlainCommand(mountConfiguration.getTarget(), true),
                        true, logs);
            } catch (Exception e) {
                // The original exception is not chained; only its message survives in the
                // AgentException.
                throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
            }

            //mount the file system
            mountFileSystem(mountConfiguration, session, isClusterDB, logs);
    }

    /**
     * Create the mount directory and mount the file system
     * @param configuration the configuration that wraps the session, the mounted directory details and the log container
     * @param isClusterDB whether the database is clustered or not
     * @throws Exception if any issue occurred during the creation of the directory/mount command executions
     */
    public void createDirectoryAndMount(BaseConfiguration configuration, boolean isClusterDB) throws Exception {
        // The logs come from the volume status, so getVolumeStatus() must be non-null here even
        // though the other overload accepts null logs.
        createDirectoryAndMount(configuration.getMountConfiguration(), configuration.getSession(), configuration.getVolumeStatus().getLogs(), isClusterDB);
    }

    /**
     * Mount the file system to the remote host
     * @param mountConfiguration mount configuration wrapper that contains target host details and available options
     * @param session connection and ssh commands executor
     * @param isClusterDB whether the database is clustered or not
     * @param logs the log container to write to, may be null
     * @throws JSchException if the connection or command itself experienced an issue
     * @throws IOException if there is an issue working with the files or streams
     */
    public void mountFileSystem(MountConfiguration mountConfiguration, Session session, boolean isClusterDB, List<String> logs) throws JSchException, IOException {
        String mountCommand = GenericCommandBuilder.buildFsxMountCommand(mountConfiguration, isClusterDB);
        String msg = MessageFormat.format("Use ''mount''{0}command to attach network file system{1}: {2}",
            StringUtils.isNotBlank(mountConfiguration.getMountOpt()) ? " with custom options " : " ",
            isClusterDB ? " for cluster database" : "",
            mountCommand);
        if (logs != null) {
            logs.add(Utils.currentTimestampBlock(msg, "DEBUG"));
        }
        final String mountCommandOutput = connectionService.execSshCommand(
            session,
            mountCommand,
            true, logs);
        // Success is taken to mean a silent mount. Any text the command prints, even a warning, is
        // treated as a failure.
        if (StringUtils.isNotEmpty(mountCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on mount command: ''{0}''. Command output: ''{1}'' ", mountCommand, mountCommandOutput));
        }
    }


    private String listAllMountedFilesystems(Session session) throws AgentException {
        try {
            return connectionService.execSshCommand(
                session,
                GenericCommandBuilder.buildAllMountedFilesystemsCommand(),
                true, new LinkedList<>());
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    public List<String> getAllMountedPoints(Session session) throws AgentException {
        String allMountedFilesystems = listAllMountedFilesystems(session);
        // The output is split on the agent's own line separator, not the remote host's, so on a
        // host whose separator differs the whole output stays one element. The returned list is
        // fixed-size and cannot have elements added or removed.
        return Arrays.asList(allMountedFilesystems.split(System.lineSeparator()));
    }

    /**
     * Finds the mounted file system line that matches the configured mount point
     *
     * @param configuration the container that stores the session and the correlating mount information (source, target, etc)
     * @param bothMatch     true if both source and target should match
     * @return the matching mount line, else null
     */
    public String getMountDetails(BaseConfiguration configuration, boolean bothMatch) {
        return getMountDetails(configuration.getMountConfiguration(), configuration.getSession(), bothMatch);
    }

    /**
     * Performs search on linux command mount compare
     *
     * @param mountConfiguration Connection and configuration data
     * @param session            connection to the remote host
     * @param bothMatch          say true if both should match
     * @return text string if found, else null
     */
    public String getMountDetails(MountConfiguration mountConfiguration, Session session, boolean bothMatch) {
        String source = mountConfiguration.getSource();
        String target = mountConfiguration.getTarget();
        List<String> mountPoints = getAllMountedPoints(session);
        for (String line : mountPoints) {
            // The source is matched by substring and the target as a whole field, so a target of
            // "/mnt/a" does not match a line for "/mnt/ab". With bothMatch false, a line is
            // accepted when it shares only the source or only the target. The first matching
            // line wins.
            boolean targetMatches = Arrays.asList(line.split("\\s+")).contains(target);
            if ((bothMatch) ? line.contains(source) && targetMatches : line.contains(source) || targetMatches) {
                return line;
            }
        }
        return null;
    }



    public String createFlagFile(GiConfiguration giConfiguration, boolean isClusterDB) throws IOException, JSchException {
        String flagFilename = ProcessService.getRecoveryFlagFilename(giConfiguration, isClusterDB);
        String flagFilePath = giConfiguration.getMountConfiguration().getTarget() + File.separator + flagFilename;
        // The path is quoted so that a target or file name containing spaces or quotes stays one
        // argument to touch.
        connectionService.execSshCommand(giConfiguration.getSession(), "touch " + shellQuote(flagFilePath), true, giConfiguration);
        return flagFilePath;
    }

    public void createWalletFile(GiConfiguration giConfiguration, WalletConfiguration walletConfiguration) throws IOException, JSchException {
        // The file holds two lines, the wallet path and then the name of the source constant.
        String content = walletConfiguration.getPath() + '\n' + walletConfiguration.getSource().name();
        String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(giConfiguration.getMountConfiguration().getTarget() + "/wallet.path", content);
        // The file is written as the database OS user, so that user owns it rather than the SSH
        // login user.
        String createFileCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(
                giConfiguration.getDatabaseConfiguration().getOsUser(), createFileCommand);
        connectionService.execSshCommand(giConfiguration.getSession(), createFileCommandAsUser, true, giConfiguration);
    }

    public void removeFileOrDirectory(String absolutePath, VolumeStatus status) {
        // This builds an anonymous ArrayList subclass holding the single path.
        removeFilesOrDirectories(new ArrayList<String>() {{
            add(absolutePath);
        }}, status);
    }

    /**
     * Use bash command to remove files by their absolute path
     * @param rmList list of files to remove
     * @param status the log container to write to
     */
    public void removeFilesOrDirectories(List<String> rmList, VolumeStatus status) {
        try {
            final String rmCommand = GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList);
            // This runs on the agent's local machine through bash, not over the SSH session.
            // Failures are only logged as warnings and never thrown. status must be non-null,
            // because the catch block also calls it.
            Utils.executeBashCommand(rmCommand, status.getLogs());
        } catch (Exception e) {
            // If status itself was null, this line throws again, and that exception escapes the
            // method.
            status.getLogs().add(Utils.currentTimestampBlock("Remove Files command error: " + e.getMessage(), "WARNING"));
        }
    }


    public String unmount(BaseConfiguration configuration, String mountPath, boolean failOnError) throws AgentException {
        return unmount(configuration.getSession(), mountPath, failOnError);
    }

    public String unmount(Session session, String mountPath, boolean failOnError) throws AgentException {
        try {
            // When failOnError is false, the caller receives the command output and judges the
            // result, for example when unmounting something that may already be gone.
            return connectionService.execSshCommand(
                    session,
                    GenericCommandBuilder.buildUnmountCommand(mountPath),
                    failOnError, new LinkedList<>());
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to unmount file system - {0}", e.getMessage()));
        }
    }

    /**
     * Use linux command to remove temporary files by absolute path
     * @param configuration container that contains open connected session and log status
     * @param rmList list of files that should be removed
     */
    public void removeRemoteFilesSilently(BaseConfiguration configuration, List<String> rmList) {
        removeRemoteFilesSilently(configuration.getSession(), configuration.getVolumeStatus(), rmList);
    }

    /**
     * Use linux command to remove temporary files by absolute path
     *
     * @param session the connection of the target host
     * @param status the log container to write to
     * @param rmList list of files that should be removed
     */
    public void removeRemoteFilesSilently(Session session, VolumeStatus status, List<String> rmList) {
        try {
            connectionService.execSshCommand(
                session,
                GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList),
                true, status);
            // The success message counts the requested entries, not the ones actually removed.
            final String message = MessageFormat.format("Removed {0} temporary files. Files: {1}", rmList.size(), StringUtils.join(rmList, " ; "));
            status.addLogMessage(message);
        } catch (Exception e) {
            final String message = MessageFormat.format("Remove Files command error: {0}", e.getMessage());
            status.addLogMessage(message);
            log.error(message);
        }
    }

    public List<String> remoteFindFiles(VdbConfiguration configuration, String path, @NotNull final String wildcard) {
        try {
            String findOutputLines = connectionService.execSshCommand(
                    configuration.getSession(),
                    GenericCommandBuilder.buildFindCommand(path, wildcard),
                    false, configuration);
            List<String> findLines = new ArrayList<>(Arrays.asList(findOutputLines.split(System.lineSeparator())));
            // Empty strings are dropped, so no matches gives an empty list rather than [""].
            findLines.removeIf(String::isEmpty);
            return findLines;
        } catch (Exception e) {
            final String message = MessageFormat.format("Find files command error: {0}", e.getMessage());
            log.error(message);

            throw new AgentException(message);
        }
    }

    public boolean isRemoteDirectoryExistAndNotEmpty(VdbConfiguration configuration, String directoryAbsolutePath) {
        try {
            String directoryContent = connectionService.execSshCommand(
                    configuration.getSession(),
                    GenericCommandBuilder.buildRemoteDirectoryExistAndNotEmptyCommand(directoryAbsolutePath),
                    false, configuration);
            // Whitespace-only output counts as absent or empty.
            return StringUtils.isNotBlank(directoryContent);
        } catch (Exception e) {
            final String message = MessageFormat.format("Find files command error: {0}", e.getMessage());
            log.error(message);

            throw new AgentException(message);
        }
    }

    /**
     * Re-check whether the volume is no longer mounted, and if so remove the target directory
     * @param configuration the configuration that wraps the session and mount information (source, target, etc)
     */
    public void recheckUnmountAndRemoveDirectory(BaseConfiguration configuration) {
        // The target directory is removed only when no mount line contains both the source and the
        // target, so a still-mounted volume's contents are not deleted.
        if (Objects.isNull(getMountDetails(configuration.getMountConfiguration(), configuration.getSession(), true))) {
            removeRemoteFilesSilently(configuration, Collections.singletonList(configuration.getMountConfiguration().getTarget()));
        }
    }

    public void recheckUnmountAndRemoveDirectory(MountConfiguration mountConfiguration, Session session) {
        if (Objects.isNull(getMountDetails(mountConfiguration, session, true))) {
            // A fresh VolumeStatus is used here, so the removal messages are not returned to any
            // caller.
            removeRemoteFilesSilently(session, new VolumeStatus(), Collections.singletonList(mountConfiguration.getTarget()));
        }
    }
}
