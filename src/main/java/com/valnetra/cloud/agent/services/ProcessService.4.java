package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.GenericCommandBuilder;
import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProcessService {
	private final FileSystemService fileSystemService;
	private final ConnectionService connectionService;

	/**
	 * Copies the restore scripts to the remote host, runs them in order, checks their output for
	 * errors and cleans up the copied files.
	 */
	public void rmanRecoveryAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException {
		// rmList holds local temporary files and remoteRmList holds copies in the scripts
		// directory on the mount target. Both are deleted after success and also in the catch
		// block, so every file is registered before it is sent.
		List<String> rmList = new ArrayList<>();
		List<String> remoteRmList = new ArrayList<>();
		String vdbFsPath = vdbConfiguration.getMountConfiguration().getTarget();
		String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
		boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
		boolean isStandby = vdbConfiguration.getOracleVariables().isStandby();
		String customTempDirectoryAbsolutePath = Utils.getCustomTempDirectoryAbsolutePath(vdbConfiguration);
		// Any exception in this block, including a failed step's AgentException, removes the
		// copied files and is rethrown as a new AgentException. Only the message is carried over,
		// not the cause.
		try {
			// Every script is staged and made executable before anything runs, so a copy failure
			// stops the run before the database is touched.
			File restoreScript1 = copyResourceFile("oracle/vdb/restore_script_1.sh", customTempDirectoryAbsolutePath,
					"restore_script_1.sh");
			String remoteRestoreScript1 = vdbScriptsDirectoryPath+File.separator+"restore_script_1.sh";
			remoteRmList.add(remoteRestoreScript1);
			rmList.add(restoreScript1.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript1.getAbsolutePath(), remoteRestoreScript1);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript1);

			File restoreScript2 = copyResourceFile("oracle/vdb/restore_script_2.sh", customTempDirectoryAbsolutePath,
					"restore_script_2.sh");
			String remoteRestoreScript2 = vdbScriptsDirectoryPath+File.separator+"restore_script_2.sh";
			remoteRmList.add(remoteRestoreScript2);
			rmList.add(restoreScript2.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript2.getAbsolutePath(), remoteRestoreScript2);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript2);

			File restoreScript3 = copyResourceFile("oracle/vdb/restore_script_3.sh", customTempDirectoryAbsolutePath,
					"restore_script_3.sh");
			String remoteRestoreScript3 = vdbScriptsDirectoryPath+File.separator+"restore_script_3.sh";
			remoteRmList.add(remoteRestoreScript3);
			rmList.add(restoreScript3.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript3.getAbsolutePath(), remoteRestoreScript3);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript3);

			File restoreScript4 = copyResourceFile("oracle/vdb/restore_script_4.sh", customTempDirectoryAbsolutePath,
					"restore_script_4.sh");
			String remoteRestoreScript4 = vdbScriptsDirectoryPath+File.separator+"restore_script_4.sh";
			remoteRmList.add(remoteRestoreScript4);
			rmList.add(restoreScript4.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript4.getAbsolutePath(), remoteRestoreScript4);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript4);

			File restoreScript5 = copyResourceFile("oracle/vdb/restore_script_5.sh", customTempDirectoryAbsolutePath,
					"restore_script_5.sh");
			String remoteRestoreScript5 = vdbScriptsDirectoryPath+File.separator+"restore_script_5.sh";
			remoteRmList.add(remoteRestoreScript5);
			rmList.add(restoreScript5.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript5.getAbsolutePath(),remoteRestoreScript5);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript5);

			File restoreScript6 = copyResourceFile("oracle/vdb/restore_script_6.sh", customTempDirectoryAbsolutePath,
					"restore_script_6.sh");
			String remoteRestoreScript6 = vdbScriptsDirectoryPath+File.separator+"restore_script_6.sh";
			remoteRmList.add(remoteRestoreScript6);
			rmList.add(restoreScript6.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript6.getAbsolutePath(), remoteRestoreScript6);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript6);

			File restoreScript7_1 = copyResourceFile("oracle/vdb/restore_script_7_1.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_1.sh");
			String remoteRestoreScript7_1 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_1.sh";
			remoteRmList.add(remoteRestoreScript7_1);
			rmList.add(restoreScript7_1.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_1.getAbsolutePath(), remoteRestoreScript7_1);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_1);

			File restoreScript7_2 = copyResourceFile("oracle/vdb/restore_script_7_2_dg_error_recovery.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_2_dg_error_recovery.sh");
			String remoteRestoreScript7_2 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_2_dg_error_recovery.sh";
			remoteRmList.add(remoteRestoreScript7_2);
			rmList.add(restoreScript7_2.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_2.getAbsolutePath(), remoteRestoreScript7_2);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_2);

			File restoreScript7_3 = copyResourceFile("oracle/vdb/restore_script_7_3.sh", customTempDirectoryAbsolutePath,
					"restore_script_7_3.sh");
			String remoteRestoreScript7_3 = vdbScriptsDirectoryPath+File.separator+"restore_script_7_3.sh";
			remoteRmList.add(remoteRestoreScript7_3);
			rmList.add(restoreScript7_3.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript7_3.getAbsolutePath(), remoteRestoreScript7_3);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript7_3);

			File restoreScript8 = copyResourceFile("oracle/vdb/restore_script_8.sh", customTempDirectoryAbsolutePath,
					"restore_script_8.sh");
			String remoteRestoreScript8 = vdbScriptsDirectoryPath+File.separator+"restore_script_8.sh";
			remoteRmList.add(remoteRestoreScript8);
			rmList.add(restoreScript8.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript8.getAbsolutePath(), remoteRestoreScript8);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript8);

			File restoreScript9 = copyResourceFile("oracle/vdb/restore_script_9.sh", customTempDirectoryAbsolutePath,
					"restore_script_9.sh");
			String remoteRestoreScript9 = vdbScriptsDirectoryPath+File.separator+"restore_script_9.sh";
			remoteRmList.add(remoteRestoreScript9);
			rmList.add(restoreScript9.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript9.getAbsolutePath(), remoteRestoreScript9);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript9);

			File restoreScript10 = copyResourceFile("oracle/vdb/restore_script_10.sh", customTempDirectoryAbsolutePath,
					"restore_script_10.sh");
			String remoteRestoreScript10 = vdbScriptsDirectoryPath+File.separator+"restore_script_10.sh";
			remoteRmList.add(remoteRestoreScript10);
			rmList.add(restoreScript10.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript10.getAbsolutePath(), remoteRestoreScript10);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript10);

			File restoreScript11 = copyResourceFile("oracle/vdb/restore_script_11.sh", customTempDirectoryAbsolutePath,
					"restore_script_11.sh");
			String remoteRestoreScript11 = vdbScriptsDirectoryPath+File.separator+"restore_script_11.sh";
			remoteRmList.add(remoteRestoreScript11);
			rmList.add(restoreScript11.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript11.getAbsolutePath(), remoteRestoreScript11);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript11);

			File restoreScript12 = copyResourceFile("oracle/vdb/restore_script_12.sh", customTempDirectoryAbsolutePath,
					"restore_script_12.sh");
			String remoteRestoreScript12 = vdbScriptsDirectoryPath+File.separator+"restore_script_12.sh";
			remoteRmList.add(remoteRestoreScript12);
			rmList.add(restoreScript12.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), restoreScript12.getAbsolutePath(), remoteRestoreScript12);
			changePermissionsOnRemote(vdbConfiguration, remoteRestoreScript12);

			File sqlPlusWrapperScript = copyResourceFile("oracle/sqlplus_wrapper.sh", customTempDirectoryAbsolutePath,
					"sqlplus_wrapper.sh");
			String remoteSqlPlusWrapperScript = vdbScriptsDirectoryPath+File.separator+"sqlplus_wrapper.sh";
			remoteRmList.add(remoteSqlPlusWrapperScript);
			rmList.add(sqlPlusWrapperScript.getAbsolutePath());
			connectionService.execScpCommand(vdbConfiguration.getSession(), sqlPlusWrapperScript.getAbsolutePath(), remoteSqlPlusWrapperScript);
			changePermissionsOnRemote(vdbConfiguration, remoteSqlPlusWrapperScript);

			//remove old flag files
			String oldFlagFiles = MessageFormat.format("{0}/*.flag", vdbFsPath);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, Collections.singletonList(oldFlagFiles));

			// The release number is read once and passed to steps #5 and #11.
			int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);

			/* Script #1 */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #1 copying files started.");
			List<String> script1Parameters = getDefaultScriptParameters(vdbConfiguration);
			script1Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			String script1Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript1, script1Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());

			// This is a mutable copy, so later per-step additions do not change the shared
			// defaults.
			List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodesForVdb();
			List<String> script1ExecutionErrors = excludeErrorCodes(getOracleErrorLines(script1Output),
					excludedErrorCodes);
			// Step #1 filters ORA- lines only, while the later steps use getAnyErrorLines.
			if(!script1ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #1 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script1ExecutionErrors, ";\n"), script1Output));
			}

			// After each step, a cancellation request ends the method quietly. The staged files
			// are then neither removed nor is the started flag written.
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #1 copying files completed. Execution output:\n" + script1Output);
			/* Script #1 end */

			final String oraclePFileName = MessageFormat.format("init{0}.ora", vdbConfiguration.getOracleVariables().getOracleDstSid());
			// The parameter file lives at <mount target>/<dataDir>/init<dst SID>.ora. It is read
			// over ssh, edited in a local copy, and then sent back.
			final String oraclePFile = MessageFormat.format("{0}/{1}/{2}", vdbFsPath, dataDir, oraclePFileName);
			String oraclePFileContent = connectionService.execSshCommand(vdbConfiguration.getSession(),
					"cat " + oraclePFile, true, vdbConfiguration);
			// The path is joined with no separator, so customTempDirectoryAbsolutePath has to end
			// with one; otherwise the file lands next to the directory under a merged name.
			File oraclePFileLocal = new File(MessageFormat.format("{0}{1}", customTempDirectoryAbsolutePath, oraclePFileName));
			FileUtils.write(oraclePFileLocal, oraclePFileContent, Charsets.UTF_8);
			rmList.add(oraclePFileLocal.getAbsolutePath());

			vdbConfiguration.getVolumeStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));
			replacePfileValues(oraclePFileLocal.getAbsolutePath(), vdbConfiguration,
					dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(), isRacToRac, true);
			vdbConfiguration.getVolumeStatus().addLogMessage("Pfile values replaced in local copy" + oraclePFileLocal.getAbsolutePath());
			vdbConfiguration.getVolumeStatus().addLogMessage("Orachcle temporary pfile content after the changes:\n" + FileUtils.readFileToString(oraclePFileLocal, Charsets.UTF_8));


			// The edited file is first copied to the mount root and then moved into dataDir as the
			// Oracle OS user, so the final file is created by that user rather than by the ssh
			// login.
			connectionService.execScpCommand(vdbConfiguration.getSession(), oraclePFileLocal.getAbsolutePath(),vdbFsPath);

			String mvCommand = MessageFormat.format("mv -f {0}/{1} {2}",  vdbFsPath, oraclePFileName, oraclePFile);
			String mvCommandAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().getOsUser(),
					vdbConfiguration.getOracleVariables().getOracleDstSid(), "", vdbConfiguration.getOracleVariables().getOracleHome(), mvCommand);
			connectionService.execSshCommand(vdbConfiguration.getSession(), mvCommandAsUserCommand, true, vdbConfiguration);

			/* Script #2 */
			List<String> script2Parameters = getDefaultScriptParameters(vdbConfiguration);
			script2Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			vdbConfiguration.getVolumeStatus().addLogMessage(
					" #2 Oracle create spfile started with exclude codes: "
							+ String.join(", ", excludedErrorCodes));
			String script2Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript2,
					script2Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());

			List<String> script2ExecutionErrors = getAnyErrorLines(script2Output, excludedErrorCodes);
			if(!script2ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #2 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script2ExecutionErrors, ";\n"), script2Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #2 Oracle create spfile completed. Execution output:\n"
							+ script2Output);
			/* Script #2 end */

			/* Script #3 start */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #3 Rman restore controlfile started with exclude codes: "
					+ String.join(", ", excludedErrorCodes));
			List<String> script3Parameters = getDefaultScriptParameters(vdbConfiguration);
			script3Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script3Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script3Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript3, script3Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script3ExecutionErrors = getAnyErrorLines(script3Output, excludedErrorCodes);
			if(!script3ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #3 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script3ExecutionErrors, ";\n"), script3Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #3 Rman restore controlfile completed. Execution output:\n"
							+ script3Output);
			/* Script #3 end */

			/* Script #4 start */
			List<String> script4ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			// ORA-19759 is added only to the step #4 list. The three codes below go into the
			// shared excludedErrorCodes list instead, so they do not affect step #4; that list is
			// not read again after step #3.
			script4ExcludeCodes.add("ORA-19759");
			excludedErrorCodes.add("ORA-19755");
			excludedErrorCodes.add("ORA-19750"); //change tracking file: 'bct_filename'
			excludedErrorCodes.add("ORA-27037"); //Unable to obtain file status.

			List<String> script4Parameters = getDefaultScriptParameters(vdbConfiguration);
			script4Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			vdbConfiguration.getVolumeStatus().addLogMessage(
					" #4 Oracle change tracking and log file alter started with exclude codes: "
							+ String.join(", ", script4ExcludeCodes));
			String script4Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript4,
					script4Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script4ExecutionErrors = getAnyErrorLines(script4Output, script4ExcludeCodes);
			if(!script4ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #4 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script4ExecutionErrors, ";\n"), script4Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #4 Oracle change tracking and log file alter completed. Execution output:\n"
							+ script4Output);
			// getLines returns the marked lines from step #4, with the marker text removed.
			List<String> blockChangeTrackingStatus = getLines(script4Output, ".*===bct_status_key===.*",
					"===bct_status_key===");
			// ORA-19750 in the output means step #4 reported a change tracking file it could not
			// use; that counts as tracking having been on, even when no ENABLED marker line was
			// printed.
			boolean wasEnabled = script4Output.contains("ORA-19750");
			if (blockChangeTrackingStatus.contains("ENABLED") || wasEnabled) {
				List<String> blockChangeTrackingFilename;
				if (wasEnabled) {
					// take the quoted file name from the ORA-19750 lines
					blockChangeTrackingFilename = Arrays.stream(script4Output.split("\n"))
							.filter(l -> l.contains("ORA-19750"))
							.map(l -> l.substring("ORA-19750: change tracking file: ".length())).map(l -> l.substring(1, l.length() - 1))
							.collect(Collectors.toList());
				} else {
					blockChangeTrackingFilename = getLines(script4Output, ".*===bct_filename_key===.*",
							"===bct_filename_key===");
				}
				// The tracking file is renamed and re-enabled before the wallet restore and before
				// recovery in step #5.
				renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, remoteRmList, blockChangeTrackingFilename, customTempDirectoryAbsolutePath, vdbScriptsDirectoryPath);
			}

			// A null configuration means no wallet, and the encryption check at the end is then
			// skipped. Only a WALLET_ROOT source also updates the wallet root path.
			WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);
			if (walletConfiguration != null
					&& walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
				executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), false);
			}

			/* Script #5 start */
			List<String> script5ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script5ExcludeCodes.add("RMAN-06054"); // RMAN-06054: media recovery requesting unknown log
			script5ExcludeCodes.add("RMAN-07517");

			vdbConfiguration.getVolumeStatus().addLogMessage(" #5 Rman recover database started with exclude codes: "
					+ String.join(", ", script5ExcludeCodes));
			List<String> script5Parameters = getDefaultScriptParameters(vdbConfiguration);
			script5Parameters.add(String.valueOf(oracleVersion));
			script5Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script5Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			script5Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));

			String script5Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript5, script5Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script5ExecutionErrors = getAnyErrorLines(script5Output, script5ExcludeCodes);
			if(!script5ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #5 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script5ExecutionErrors, ";\n"), script5Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #5 Rman recover database completed. Execution output:\n"
							+ script5Output);
			/* Script #5 end */

			/* Script #6 start */
			List<String> script6ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script6ExcludeCodes.add("RMAN-06054"); // RMAN-06054: media recovery requesting unknown log
			// These codes are tolerated only for standby sources, because renaming online logs
			// there can legitimately report them.
			if (isStandby) {
				script6ExcludeCodes.add("ORA-01511"); // ORA-01511: error in renaming log/data files
				script6ExcludeCodes.add("ORA-00312"); // ORA-00312: online log ... thread ...
				script6ExcludeCodes.add("ORA-00261"); //ORA-00261: log ... of thread ... is being archived or modified
				script6ExcludeCodes.add("ORA-06512");
			}

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #6 Rman alter database files started with exclude codes: "
							+ String.join(", ", script6ExcludeCodes));
			List<String> script6Parameters = getDefaultScriptParameters(vdbConfiguration);
			script6Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script6Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script6Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script6Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript6, script6Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script6ExecutionErrors = getAnyErrorLines(script6Output, script6ExcludeCodes);
			if(!script6ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #6 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script6ExecutionErrors, ";\n"), script6Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #6 Rman alter database files completed. Execution output:\n"
							+ script6Output);
			/* Script #6 end */

			if (StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom())
					&& StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
				Map<String, List<String>> oracleFiles = executeDatafilesOnlySelect(vdbConfiguration);
				vdbConfiguration.getVolumeStatus().markStepCompleted()
						.addLogMessage("Found " + oracleFiles.get("===datafile===").size() + " Oracle datafiles");
				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}
				List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
				endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
				renameAndAlterDatafiles(vdbConfiguration, oracleFiles, dataDir, endBackupExcludeCodes);
				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}
			}

			/* Script #7 start */
			List<String> script7Parameters = getDefaultScriptParameters(vdbConfiguration);
			script7Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script7Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script7Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			List<String> script7ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			if (isStandby) {
				script7ExcludeCodes.add("ORA-00349"); // ORA-00349: failure obtaining block size for 'datafile'
				script7ExcludeCodes.add("ORA-29701"); // ORA-29701: unable to connect to Cluster Manager
				script7ExcludeCodes.add("ORA-00359");
				script7ExcludeCodes.add("ORA-01109"); //ORA-01109: database not open
				script7ExcludeCodes.add("ORA-00283"); //ORA-00283: recovery session canceled due to errors
				script7ExcludeCodes.add("ORA-00313"); // ORA-00313: open failed for members of log group
				script7ExcludeCodes.add("ORA-00312"); // ORA-00312: online log ... thread ...
				script7ExcludeCodes.add("ORA-15012"); // ORA-15012: ASM file does not exist
				script7ExcludeCodes.add("ORA-17503"); // ORA-17503: ksfdopn: failed to open file
			}
			// ORA-04080 is tolerated for sources that are not RDS; an RDS source keeps it as an
			// error.
			if(!isRdsSource(vdbConfiguration)){
				script7ExcludeCodes.add("ORA-04080");
			}

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #7_1 Rman log configuration started started with exclude codes: "
							+ String.join(", ", script7ExcludeCodes));
			String script7Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript7_1, script7Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script7ExecutionErrors = getAnyErrorLines(script7Output, script7ExcludeCodes);
			// ORA-65088 from step #7_1 is not fatal: script 7_2 runs instead, with the same
			// parameters plus the parallel process count. Any other error from #7_1 fails the run
			// in the else branch. The 7_2 path skips the cancellation check and the
			// markStepCompleted call.
			if(script7ExecutionErrors.stream().anyMatch(s -> s.startsWith("ORA-65088"))){
				//open resetlogs failed with ORA-65088: reopen the multitenant database with script 7_2
				vdbConfiguration.getVolumeStatus().addLogMessage("GI_RMAN_STANDBY open resetlogs fails. Execution output:\n" + script7Output, "WARNING");
				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails.");
				List<String> script7_2Parameters = new ArrayList<>(script7Parameters);
				script7_2Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
				String script7_2Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript7_2, script7_2Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
				// Script 7_2 is checked against the same exclusion list as 7_1.
				List<String> script7_2ExecutionErrors = getAnyErrorLines(script7_2Output, script7ExcludeCodes);
				if(!script7_2ExecutionErrors.isEmpty()) {
					throw new AgentException(MessageFormat.format("Step #7_2 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
							StringUtils.join(script7_2ExecutionErrors, ";\n"), script7_2Output));
				}
				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails completed. Execution output:\n" + script7_2Output);
			} else {
				if(!script7ExecutionErrors.isEmpty()) {
					throw new AgentException(MessageFormat.format("Step #7_1 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
							StringUtils.join(script7ExecutionErrors, ";\n"), script7Output));
				}

				if (startupIsCancelled(vdbConfiguration)) {
					return;
				}

				vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #7_1 Rman log configuration completed. Execution output:\n" + script7Output);
			}


			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #7_3 Rman log configuration started started with exclude codes: "
							+ String.join(", ", script7ExcludeCodes));
			List<String> script7_3Parameters = getDefaultScriptParameters(vdbConfiguration);
			script7_3Parameters.add((isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN"));
			script7_3Parameters.add((vdbConfiguration.isTheSameHost() ? "Y" : "N"));
			script7_3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			script7_3Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));

			// Step #7_3 copies the step #7 exclusions, including the standby and RDS additions,
			// then adds its own two codes. The copy keeps script7ExcludeCodes, which the log line
			// above already printed, unchanged.
			List<String> script7_3ExcludeCodes = new ArrayList<>(script7ExcludeCodes);
			script7_3ExcludeCodes.add("RMAN-03009"); //RMAN-03009: failure of command on channel
			script7_3ExcludeCodes.add("ORA-01804");

			String script7_3Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript7_3, script7_3Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script7_3ExecutionErrors = getAnyErrorLines(script7_3Output, script7_3ExcludeCodes);
			if(!script7_3ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #7_3 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script7_3ExecutionErrors, ";\n"), script7_3Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #7_3 Rman log configuration completed. Execution output:\n"
							+ script7_3Output);
			/* Script #7 end */

			/* Script #8 start */
			List<String> script8ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();
			script8ExcludeCodes.add("ORA-19528");
			script8ExcludeCodes.add("ORA-01543"); // ORA-01543: tablespace name already exists
			script8ExcludeCodes.add("ORA-02154");

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #8 Oracle temp procedure started with exclude codes: "
							+ String.join(", ", script8ExcludeCodes));
			List<String> script8Parameters = getDefaultScriptParameters(vdbConfiguration);
			script8Parameters.add("NONE");
			script8Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			// Step #8's output is never checked for errors, so script8ExcludeCodes only shows up
			// in the logs and as the starting list for the PDB loop below.
			String script8Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript8, script8Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #8 Oracle temp procedure completed. Execution output:\n"
							+ script8Output);

			/* Script #8 end */

			/* Script #9 start */

			List<String> script9ExcludeCodes = getCopyOfAllExcludedErrorCodesForVdb();

			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #9 Oracle PDB procedure started with exclude codes: "
							+ String.join(", ", script9ExcludeCodes));

			List<String> script9Parameters = getDefaultScriptParameters(vdbConfiguration);
			script9Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script9Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration, remoteRestoreScript9, script9Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script9ExecutionErrors = getAnyErrorLines(script9Output, script9ExcludeCodes);
			if(!script9ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #9 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script9ExecutionErrors, ";\n"), script9Output));
			}

			vdbConfiguration.getVolumeStatus().addLogMessage(" =========== #9 Oracle PDB procedure completed. Execution output:\n" + script9Output);

			/* Script #9 end */

			/* script 8 for pdb */
			List<String> script8LoopExcludeCodes = new ArrayList<>(script8ExcludeCodes);
			// The PDB names are the lines of step #9 output marked with ===pdb===. Script 8 then
			// runs once per name, with no error check and no cancellation check between runs; when
			// no names are found the loop does nothing.
			List<String> pdbs = getLines(script9Output, ".*===pdb===.*", "===pdb===");
			vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format("{0} PDB`s found: {1}", pdbs.size(), StringUtils.join(pdbs, ", ")));

			for (String pdb : pdbs) {
				vdbConfiguration.getVolumeStatus()
						.addLogMessage(MessageFormat.format("  ''{0}'' PDB procedure started with error exclude list: {1}",
								pdb, String.join(", ", script8LoopExcludeCodes)));

				List<String> script8PdbParameters = getDefaultScriptParameters(vdbConfiguration);
				// The first per-PDB parameter goes through replacePdbSeed, whereas the non-PDB run
				// of script 8 passes the literal "NONE" in the same position.
				script8PdbParameters.add(replacePdbSeed(pdb));
				script8PdbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

				String script8PdbOutput = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
						remoteRestoreScript8, script8PdbParameters, false, vdbConfiguration.getVolumeStatus().getLogs());
				vdbConfiguration.getVolumeStatus().addLogMessage(MessageFormat.format(
						" =========== Oracle temp procedure for PDB ''{0}'' completed. Execution output:\n{1}", pdb,
						script8PdbOutput));
			}
			/* script 8 for pdb end */

			/* Script #10 start */
			vdbConfiguration.getVolumeStatus()
					.addLogMessage(" #10 Oracle restart with exclude codes: " + String.join(", ", script9ExcludeCodes));
			List<String> script10Parameters = getScript10Parameters(vdbConfiguration);
			script10Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script10Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript10, script10Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script10ExecutionErrors = getAnyErrorLines(script10Output, script9ExcludeCodes);
			if (!script10ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #10 failed with Oracle errors: \n{0}\nSQL output:\n{1}",
						StringUtils.join(script10ExecutionErrors, ";\n"), script10Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(MessageFormat.format(" =========== #10 Oracle restart completed.\nSQL output:\n{0}",
							script10Output));

			/* Script #10 end */

			//db_name alter
			vdbConfiguration.getVolumeStatus().addLogMessage(" #11 Oracle alter db_name started with exclude codes: "
					+ String.join(", ", script9ExcludeCodes));
			// Parameter order is positional for the script: the defaults, then the new password,
			// then the release number, then the unique name. The password also appears in the
			// parameter list passed to the remote command.
			List<String> script11Parameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
			script11Parameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
			script11Parameters.add(String.valueOf(oracleVersion));
			script11Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

			String script11Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript11, script11Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script11ExecutionErrors = getAnyErrorLines(script11Output, script9ExcludeCodes);
			if (!script11ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #11 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script11ExecutionErrors, ";\n"), script11Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #11 Oracle alter db_name completed. Execution output:\n"
							+ script11Output);

			vdbConfiguration.getVolumeStatus().addLogMessage(" Change Oracle User Password.");

			String chpwdScriptOutput = executeChpwdScript(vdbConfiguration, true);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().addLogMessage(" =========== Change Oracle User Password completed. Execution output:\n" + chpwdScriptOutput);
			/* Script 11 end */

			/* Script #12 start omf */
			vdbConfiguration.getVolumeStatus().addLogMessage(" #12 Enable \"_omf\" started with exclude codes: "
					+ String.join(", ", script9ExcludeCodes));

			List<String> script12Parameters = getDefaultScriptParameters(vdbConfiguration);
			script12Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			String script12Output = executeScriptAsUserWithDbParamsOnRemote(vdbConfiguration,
					remoteRestoreScript12, script12Parameters, false, vdbConfiguration.getVolumeStatus().getLogs());
			List<String> script12ExecutionErrors = getAnyErrorLines(script12Output, script9ExcludeCodes);
			if (!script12ExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format(
						"Step #12 failed with errors:\n" + "{0}." + "\nFull execution output:\n" + "{1}",
						StringUtils.join(script12ExecutionErrors, ";\n"), script12Output));
			}

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			vdbConfiguration.getVolumeStatus().markStepCompleted()
					.addLogMessage(" =========== #12 Enable \"_omf\" completed. Execution output:\n" + script12Output);

			/* Script #12 end */

			String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
			String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
			vdbConfiguration.getVolumeStatus().setServiceName(serviceName);
			vdbConfiguration.getVolumeStatus()
					.addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));

			// Cleanup and the started flag happen only on full success. The flag marks the
			// database as started for whatever reads the mount target.
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
			createSmallFileFileByCommandLineOnRemote(vdbConfiguration,
					MessageFormat.format("{0}/{1}", vdbFsPath, "db_started.flag"),
					vdbConfiguration.getMountConfiguration().getTarget());
			vdbConfiguration.getVolumeStatus().addLogMessage("Rman recovery scripts and start DB executed successfully.");
			// The wallet status check runs after the flag is written, so a failure here still goes
			// to the catch block even though db_started.flag is already in place.
			if (walletConfiguration != null) {
				verifyEncryptionWalletStatus(vdbConfiguration);
			}
		} catch (Exception e) {
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			fileSystemService.removeRemoteFilesSilently(vdbConfiguration, remoteRmList);
			throw new AgentException(
					MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
		}

	}

}
