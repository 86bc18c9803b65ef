package com.valnetra.cloud.agent.services;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.jcraft.jsch.JSchException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class ProcessService {

  private final FileSystemService fileSystemService;
  private final ConnectionService connectionService;
  /**
   * Makes a one-time backup of Oracle system files for this mount target, run through an uploaded
   * script. The backup name comes from the last segment of the target, e.g. target "/mnt/vdb1"
   * gives "<oracleHome>/dbs/ACC_BACKUP_FOR_vdb1".
   */
  public void createCopyOfExistingOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, JSchException {
      List<String> rmList = new ArrayList<>();
      // Stays null unless an upload was attempted, so the finally block only removes a remote file
      // that this call may have created.
      String scriptRemoteFile = null;
      String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
      String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/" + "scripts";

      try {
          String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
          String backupDirectoryPath = MessageFormat.format("{0}/dbs/{1}", vdbConfiguration.getOracleVariables().getOracleHome(), backupDirectoryName);

          // An existing non-empty backup is kept as is
          if (fileSystemService.isRemoteDirectoryExistAndNotEmpty(vdbConfiguration, backupDirectoryPath)) {
              // MessageFormat turns the doubled quotes into one literal quote around the path.
              vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("Oracle system files backup directory ''{0}'' is not empty. Skip new backup creation", backupDirectoryPath), "WARNING");
          } else {
              vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("No previous Oracle system files backup were found. Create new backup at ''{0}'' ", backupDirectoryPath));

              File scriptLocalFile = copyResourceFile("oracle/vdb/create_oracle_files_copy.sh", customTempDirectoryAbsolutePath, "create_oracle_files_copy.sh");
              // Registered before the upload so the local copy is deleted even if scp throws.
              rmList.add(scriptLocalFile.getAbsolutePath());

              // Assigned before scp so a partly uploaded remote file is still cleaned up on
              // failure.
              scriptRemoteFile = vdbScriptsDirectoryPath + File.separator + "create_oracle_files_copy.sh";
              connectionService.execScpCommand(vdbConfiguration.getSession(), scriptLocalFile.getAbsolutePath(), scriptRemoteFile);
              changePermissionsOnRemote(vdbConfiguration, scriptRemoteFile);

              List<String> scriptParameters = getDefaultScriptParameters(vdbConfiguration);
              // Appended after the defaults, so the backup name is always the last script
              // argument.
              scriptParameters.add(backupDirectoryName);
              vdbConfiguration.getVolumeStatus().addLogMessage("Execute create copy of existing Oracle files");

              String scriptOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, scriptRemoteFile, scriptParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
              vdbConfiguration.getVolumeStatus().addLogMessage("Copy of existing Oracle files execution output: " + scriptOutput);
          }
      } finally {
          // Cleanup is silent so it cannot replace an exception from the try block.
          if (!rmList.isEmpty()) {
              Utils.removeFilesSilently(rmList, vdbConfiguration.getVolumeStatus());
          }
          if (scriptRemoteFile != null) {
              fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(scriptRemoteFile));
          }
      }
  }

}
