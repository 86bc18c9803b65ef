/*
 * Runs golden-image RMAN dumps on a remote database host in the background, and lets a separate
 * force-stop request abort one. startRmanCreationOrUpdate records the configuration in
 * giOperations and returns at once. On the thread pool it then opens an SSH session, mounts the
 * NFS disk, runs RMAN, writes a flag file and unmounts, reporting progress through the
 * VolumeStatus that getVolumeStatus exposes. Each running dump registers a GiProcessInterruptible
 * in rmanBackgroundProcesses. forceStopRmanDump sets that object's interrupted flag; the dump
 * throws at its next checkpoint, and the force stop waits for its terminatedWithException signal
 * before killing RMAN sessions and unmounting with retries.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.BaseConfiguration;
import com.valnetra.cloud.agent.commons.dto.GiConfiguration;
import com.valnetra.cloud.agent.commons.dto.VolumeIdResponse;
import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.DbState;
import com.valnetra.cloud.agent.commons.model.GiDatabaseConfiguration;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.VolumeStatus;
import com.valnetra.cloud.agent.commons.model.VolumeType;
import com.valnetra.cloud.agent.commons.model.WalletConfiguration;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GoldenImageService {

    private static final Logger log = LoggerFactory.getLogger(GoldenImageService.class);

    /**
     * Written both to the service log and to the dump's status logs when a checkpoint throws
     * because of a force stop.
     */
    private static final String GI_INTERRUPTED_MESSAGE = "Golden Image creation or updating process has been interrupted by FORCE STOP action";

    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final ConnectionService connectionService;

    /**
     * Seconds forceStopRmanDump sleeps on the caller's thread before signalling the running dump.
     */
    @Value("${gi.waitPeriodBeforeForceStopSec}")
    private int waitPeriodBeforeForceStopSec;

    /**
     * Unmount attempts per tryToUnmountWithRetry call; its do-while still runs once if this is
     * zero or less.
     */
    @Value("${gi.attemptsToUnmount}")
    private int attemptsToUnmount;

    /**
     * Seconds slept before every unmount attempt, the first one included; with 3 attempts and 10
     * seconds, a failing round waits about 30 seconds, the figure quoted in its error log.
     */
    @Value("${gi.waitPeriodBeforeRetryUnmountSec}")
    private int waitPeriodBeforeRetryUnmountSec;

    /**
     * Latest configuration per volume id, read by getVolumeStatus; a force stop replaces the
     * dump's entry with its own configuration, so status queries then report force-stop progress.
     */
    private final Map<String, GiConfiguration> giOperations = new ConcurrentHashMap<>();
    /**
     * Shared by dump and force-stop tasks; a dump blocked while registering a duplicate volume
     * holds one of the 20 threads as it waits.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * One interruptible per running dump, keyed by volume id; the dump removes it when it ends
     * normally or with an ordinary error, while after an interrupt the force-stop side removes it.
     */
    private final SingleBlockingMap<String, GiProcessInterruptible> rmanBackgroundProcesses = new SingleBlockingMap<>();

    /**
     * Shared state between a running RMAN dump and a force stop request for the same volume.
     */
    @RequiredArgsConstructor
    private static class GiProcessInterruptible {
        @Getter
        private final String volumeId;

        /**
         * Set by the force-stop thread and read by the dump thread at each checkpoint, hence
         * volatile.
         */
        @Getter
        private volatile boolean interrupted = false;

        /**
         * Set by the dump's finally block once it has stopped after an interrupt; the force-stop
         * loop checks it every second.
         */
        @Getter
        private volatile boolean terminatedWithException = false;

        /**
         * Recorded by the checkpoint that throws: false before the NFS disk is mounted, true
         * after; it decides whether force stop goes on to unmount.
         */
        @Getter
        private volatile boolean mounted = false;

        public void interrupt() {
            this.interrupted = true;
        }

        public void terminateWithException() {
            this.terminatedWithException = true;
        }

        public void mounted(boolean isMounted) {
            this.mounted = isMounted;
        }
    }

    /**
     * Map holding at most one value per key.
     */
    private static class SingleBlockingMap<K, V> {
        /**
         * A capacity-one queue per key makes a second put for the same key block until the first
         * value is taken out through poll.
         */
        private final Map<K, ArrayBlockingQueue<V>> map = new ConcurrentHashMap<>();

        private BlockingQueue<V> getQueue(K key) {
            // Creates the queue on first use, so peek on an unknown key leaves an empty queue
            // behind and returns null.
            return map.computeIfAbsent(key, k -> new ArrayBlockingQueue<>(1));
        }

        public void put(K key, V value) throws InterruptedException {
            getQueue(key).put(value);
        }

        public V poll(K key) {
            // Removes the key's whole queue rather than just its element, so the next put or peek
            // starts with a fresh queue.
            ArrayBlockingQueue<V> queue = map.remove(key);
            return queue == null ? null : queue.poll();
        }

        public V peek(K key) {
            return getQueue(key).peek();
        }
    }

    /**
     * Registers the configuration and an IN_PROGRESS status synchronously, then returns the volume
     * id while the dump runs on the executor.
     */
    public VolumeIdResponse startRmanCreationOrUpdate(GiConfiguration giConfiguration) {
        giOperations.put(giConfiguration.getVolumeId(), giConfiguration);

        giConfiguration.setVolumeStatus(new VolumeStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date()));

        List<String> logs = giConfiguration.getVolumeStatus().getLogs();
        // The regex drops the first and last characters of the version's string form, so "[x]"
        // would become "x".
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("Cloud Agent {0}", processService.getArtifactVersion().toString().replaceAll("^.|.$", ""))));
        logs.add(Utils.currentTimestampBlock("Start RMAN-dump procedure."));

        executor.submit(() -> {

            // RDS volumes skip unmounting and directory removal on both the success and the error
            // path.
            boolean isRdsRman = VolumeType.RDS_ORA_GI_RMAN.name().equals(giConfiguration.getVolumeType());

            String volumeId = giConfiguration.getVolumeId();

            try {
                // Blocks while another dump for the same volume is still registered; until this
                // put completes, a force stop finds no entry and reports nothing to stop.
                rmanBackgroundProcesses.put(giConfiguration.getVolumeId(), new GiProcessInterruptible(volumeId));

                giConfiguration.setSession(connectionService.openSession(giConfiguration.getSshParameters()));

                // Checkpoints before the mount pass false, so an interrupt here tells force stop
                // that nothing is mounted; later ones pass true.
                checkIfGiProcessingInterrupted(volumeId, false);

                DbState dbState = databaseService.prelaunchChecks(giConfiguration);

                checkIfGiProcessingInterrupted(volumeId, false);

                mountZfsNetworkDiskAndCheckWritePermission(giConfiguration, dbState.isClusterDB());

                checkIfGiProcessingInterrupted(volumeId, true);

                WalletConfiguration walletConfiguration = processService.getWalletConfiguration(giConfiguration);

                // Progress moves through fixed points: 1 after the wallet lookup, 90 after RMAN,
                // 100 at the end.
                giConfiguration.getVolumeStatus().setPercent(1).updateDetails(giConfiguration);

                checkIfGiProcessingInterrupted(volumeId, true);

                String logFileContent = processService.executeRman(giConfiguration, walletConfiguration);
                logs.add(Utils.currentTimestampBlock("Rman dump scripts executed successfully. Rman script output: " + logFileContent));
                giConfiguration.getVolumeStatus().setPercent(90);

                checkIfGiProcessingInterrupted(volumeId, true);

                // The flag file is written only after RMAN has returned, and before the optional
                // wallet file.
                String flagFilePath = fileSystemService.createFlagFile(giConfiguration, dbState.isClusterDB());

                if (walletConfiguration != null) {
                    checkIfGiProcessingInterrupted(volumeId, true);

                    fileSystemService.createWalletFile(giConfiguration, walletConfiguration);
                }
                logs.add(Utils.currentTimestampBlock(MessageFormat.format("Flag file ''{0}'' created", flagFilePath)));

                checkIfGiProcessingInterrupted(volumeId, true);

                if (!isRdsRman) {
                    advancedUnmount(giConfiguration, logs);
                    fileSystemService.removeFileOrDirectory(giConfiguration.getMountConfiguration().getTarget(), giConfiguration.getVolumeStatus());
                }

                logs.add(Utils.currentTimestampBlock("Zfs network disk unmounted successfully."));
                giConfiguration.getVolumeStatus().setPercent(100).setStatus(Status.UP);

                // Deregistering here means finally finds no interruptible, and a force stop
                // arriving now ends as STOPPED without touching the mount.
                rmanBackgroundProcesses.poll(giConfiguration.getVolumeId());

            } catch (InterruptedException e) {
                // The interruptible stays registered on this path; finally marks it terminated,
                // and the waiting force-stop thread removes it.
                logForceStopAndSetInterruptedState(giConfiguration);
            } catch (Exception e) {
                log.error("Error during Golden Image creation occurred", e);
                logs.add(Utils.currentTimestampBlock("Exception message: " + e.getMessage() + "\nException stackTrace:\n" + ExceptionUtils.getStackTrace(e), "ERROR"));

                if (!isRdsRman) {
                    try {
                        // If a force stop is pending, the cleanup unmount is left to it instead of
                        // being done here.
                        checkIfGiProcessingInterrupted(volumeId, true);

                        advancedUnmount(giConfiguration, logs);
                    } catch (InterruptedException ex) {
                        logForceStopAndSetInterruptedState(giConfiguration);
                        // Skips the deregistration below; finally still runs and signals the
                        // waiting force-stop thread.
                        return;
                    } catch (Exception ex) {
                        logs.add(Utils.currentTimestampBlock(ex.getMessage(), "ERROR"));
                    }
                }

                // After an ordinary failure the entry is removed, so a later force stop sees
                // nothing to stop.
                rmanBackgroundProcesses.poll(giConfiguration.getVolumeId());

                giConfiguration.getVolumeStatus().setStatus(Status.ERROR);
            } finally {
                // Runs on every exit path: refreshes the details and closes this task's SSH
                // session.
                giConfiguration.getVolumeStatus().updateDetails(giConfiguration);
                if (giConfiguration.getSession() != null) {
                    giConfiguration.getSession().disconnect();
                    giConfiguration.setSession(null);
                }

                // If the entry was already polled, peek recreates an empty queue and returns null;
                // the flag is set only when a force stop interrupted this dump, which ends the
                // wait loop in waitUntilGiUpdateIsInterrupted.
                GiProcessInterruptible giProcess = rmanBackgroundProcesses.peek(giConfiguration.getVolumeId());
                if (giProcess != null && giProcess.isInterrupted()){
                    giProcess.terminateWithException();
                }
            }
        });

        return new VolumeIdResponse(giConfiguration.getVolumeId());
    }

    /**
     * Marks the status ERROR with the force-stop message and sets the current pool thread's
     * interrupt flag.
     */
    private void logForceStopAndSetInterruptedState(GiConfiguration giConfiguration) {
        log.error(GI_INTERRUPTED_MESSAGE);
        giConfiguration.getVolumeStatus().setStatus(Status.ERROR)
                .getLogs().add(GI_INTERRUPTED_MESSAGE);
        Thread.currentThread().interrupt();
    }

    /**
     * Throws only when a force stop has flagged this volume, first recording whether the disk was
     * mounted at this point; a missing entry counts as not interrupted.
     */
    private void checkIfGiProcessingInterrupted(String volumeId, boolean isMounted) throws InterruptedException {
        GiProcessInterruptible giProcess = rmanBackgroundProcesses.peek(volumeId);
        if (giProcess != null && giProcess.isInterrupted()) {
            giProcess.mounted(isMounted);
            throw new InterruptedException();
        }
    }

    /**
     * Returns null for an unknown id; otherwise it refreshes details from the stored configuration
     * and returns that same status object.
     */
    public VolumeStatus getVolumeStatus(String giId) {
        VolumeStatus volumeStatus = null;
        BaseConfiguration configuration = giOperations.get(giId);
        if (configuration != null) {
            volumeStatus = configuration.getVolumeStatus();
            volumeStatus.updateDetails(configuration);
        }

        return volumeStatus;
    }

    /**
     * Tries a plain unmount plus directory removal. If either throws, it logs at DEBUG and tries
     * to kill remote processes holding files open, logging only if that fails. It then unmounts
     * once more and lets a second failure propagate to the caller.
     */
    public void advancedUnmount(BaseConfiguration configuration, List<String> logs) {
        try {
            fileSystemService.unmount(configuration, configuration.getMountConfiguration().getTarget(), false);
            fileSystemService.recheckUnmountAndRemoveDirectory(configuration);
        } catch (Exception e) {
            logs.add(Utils.currentTimestampBlock(e.getMessage(), "DEBUG"));
            try {
                processService.findAndKillProcessByOpenedFilesOnRemote(configuration);
            } catch (Exception ex) {
                logs.add(Utils.currentTimestampBlock("Error while trying to find and kill process by opened files: " + ex.getMessage(), "DEBUG"));
            }
            fileSystemService.unmount(configuration, configuration.getMountConfiguration().getTarget(), false);
        }
    }

    /**
     * A filesystem already mounted at the target is unmounted and its directory removed before
     * mounting again; afterwards getMountDetails must return something, or AgentException is
     * thrown.
     */
    public void mountZfsNetworkDiskAndCheckWritePermission(BaseConfiguration configuration, boolean isClusterDB) throws Exception {
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();
        VolumeStatus status = configuration.getVolumeStatus();

        String mountedFilesystemPreCheck = fileSystemService.getMountDetails(configuration, true);
        if (mountedFilesystemPreCheck != null) {
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getSource() + " filesystem already mounted. Try to unmount it."));
            fileSystemService.unmount(configuration, configuration.getMountConfiguration().getTarget(), false);
            status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getSource() + " unmounted successfully."));
            fileSystemService.recheckUnmountAndRemoveDirectory(configuration);
        }

        status.getLogs().add(Utils.currentTimestampBlock("Try to mount NFS " + mountConfiguration.getSource()));
        fileSystemService.createDirectoryAndMount(configuration, isClusterDB);

        String mountedFilesystemSecondCheck = fileSystemService.getMountDetails(configuration, true);
        if (mountedFilesystemSecondCheck != null) {
            status.getLogs().add(Utils.currentTimestampBlock("Drive mounted as: " + mountedFilesystemSecondCheck));
        } else {
            throw new AgentException("Drive not mounted!");
        }
        status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getSource() + " mounted successfully. Local path: " + mountConfiguration.getTarget() + " "));
    }

    /**
     * Resets the status, waits, then asks the running dump to stop. It returns STOPPED at once
     * when there is no mount to clean; otherwise it starts cleanup on the executor and returns the
     * IN_PROGRESS status that task keeps updating.
     */
    public VolumeStatus forceStopRmanDump(GiConfiguration configuration) throws Exception {
        configuration.setVolumeStatus(new VolumeStatus());
        VolumeStatus volumeStatus = configuration.getVolumeStatus();
        GiDatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
        MountConfiguration mountConfiguration = configuration.getMountConfiguration();

        volumeStatus.setStatus(Status.IN_PROGRESS);

        // Blocks the request thread before the handshake with the dump.
        TimeUnit.SECONDS.sleep(waitPeriodBeforeForceStopSec);

        // True only when the dump stopped at a checkpoint after the disk was mounted.
        boolean continueForceStop = waitUntilGiUpdateIsInterrupted(configuration);

        // Registered after the wait, so getVolumeStatus reports this status from now on.
        giOperations.put(configuration.getVolumeId(), configuration);

        if (!continueForceStop) {
            volumeStatus.setPercent(100)
                    .setStatus(Status.STOPPED)
                    .addLogMessage("Refresh RMAN has been completed", "DEBUG");
            return volumeStatus;
        }

        executor.execute(() -> {
            try {
                configuration.setSession(connectionService.openSession(configuration.getSshParameters()));
                // Cleanup runs only if the NFS disk is still mounted; otherwise the volume is
                // reported ABSENT.
                if (fileSystemService.getMountDetails(configuration, true) != null) {
                    volumeStatus.setPercent(10)
                            .addLogMessage("#1 Execute sql script to kill all RMAN sessions on DB: " + databaseConfiguration.getDbSid());
                    databaseService.killAllRmanSessions(configuration, databaseConfiguration.toDatabaseVariables(), configuration.getVolumeStatus(), true);
                    volumeStatus.setPercent(70)
                            .addLogMessage(MessageFormat.format("#2 Unmount ''{0}'' network filesystem...", mountConfiguration.buildSource()));
                    // Starts from 70 percent; each failed attempt adds 1.
                    tryToUnmountWithRetry(volumeStatus, configuration);
                    // A failed first round (ERROR) leads to killing the processes with files open
                    // in the target, then a second full round of attempts.
                    if (volumeStatus.getStatus() != Status.STOPPED) {
                        findAndKillProcessByOpenedFiles(configuration);
                        tryToUnmountWithRetry(volumeStatus, configuration);
                    }
                } else {
                    volumeStatus.setStatus(Status.ABSENT)
                            .setPercent(100)
                            .addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.", mountConfiguration.buildSource()), "WARNING");
                }
            } catch (Exception e) {
                log.error("error during forceStopRmanDump", e);
                volumeStatus.setStatus(Status.ERROR)
                        .addLogMessage("Force stop Rman dump error: " + e.getMessage(), "ERROR");
            } finally {
                volumeStatus.updateDetails(configuration);
                if (configuration.getSession() != null) {
                    configuration.getSession().disconnect();
                    configuration.setSession(null);
                }
            }
        });

        return volumeStatus;
    }

    /**
     * Returns false when no entry is registered, or when the dump deregistered itself during the
     * wait. Returns the mounted flag when the dump stopped after the interrupt. Waits in
     * one-second steps with no upper bound.
     */
    private boolean waitUntilGiUpdateIsInterrupted(GiConfiguration configuration) throws InterruptedException {
        GiProcessInterruptible giProcessInterruptible = rmanBackgroundProcesses.peek(configuration.getVolumeId());
        if (giProcessInterruptible == null) {
            log.debug("Thread of startRmanCreationOrUpdate has already been finished or already interrupted by other process");
            return false;
        }

        // The dump sees this at its next checkpoint, not immediately.
        giProcessInterruptible.interrupt();

        while (giProcessInterruptible != null && !giProcessInterruptible.isTerminatedWithException()) {
            Thread.sleep(1000);
            giProcessInterruptible = rmanBackgroundProcesses.peek(configuration.getVolumeId());
        }

        if (giProcessInterruptible != null) {
            // Removes the entry that the interrupted dump left registered.
            rmanBackgroundProcesses.poll(configuration.getVolumeId());
            log.debug("StartRmanCreationOrUpdate has been interrupted hence going to perform other actions to proceed with force stop");
            return giProcessInterruptible.isMounted();
        } else {
            log.debug("StartRmanCreationOrUpdate has already been finished successfully or with error. Hence nothing to force stop");
            return false;
        }
    }

    /**
     * With attemptsToUnmount 3, attempts are numbered 3 - left + 1, giving 1, 2, 3. If the disk is
     * gone on the second attempt, left drops to 1, and the STOPPED message reports 3 - 1 = 2
     * attempts. Exhausting every attempt, or any exception, sets ERROR.
     */
    private void tryToUnmountWithRetry(VolumeStatus volumeStatus, GiConfiguration giConfiguration) throws InterruptedException {
        MountConfiguration mountConfiguration = giConfiguration.getMountConfiguration();
        GiDatabaseConfiguration databaseConfiguration = giConfiguration.getDatabaseConfiguration();
        String mountDetails;
        int waitAttemptsLeft = attemptsToUnmount;
        try {
            do {
                TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
                String unmountOutput = fileSystemService.unmount(giConfiguration, mountConfiguration.getTarget(), true);
                // Mount details are read again after each unmount; null means the disk is gone.
                mountDetails = fileSystemService.getMountDetails(giConfiguration, true);
                if (mountDetails != null) {
                    volumeStatus.setPercent(volumeStatus.getPercent() + 1)
                            .addLogMessage(MessageFormat.format("Attempt {0} of {1} - Filesystem cannot be unmounted. Unmount command output: ''{2}''. Current mount details: ''{3}'' ",
                                    attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, unmountOutput, mountDetails));
                } else {
                    volumeStatus.setPercent(100)
                            .addLogMessage(MessageFormat.format("Filesystem ''{0}'' unmounted successfully after {1} of {2} attempts",
                                    mountConfiguration.buildSource(), attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount));
                    // Removes the mount directory only if the mount is still absent on a fresh
                    // check.
                    recheckUnmountAndRemoveDirectory(giConfiguration);
                }
                waitAttemptsLeft--;
            } while ((mountDetails != null) && (waitAttemptsLeft > 0));

            // ERROR only when the disk is still mounted and no attempts remain.
            if (mountDetails != null && waitAttemptsLeft <= 0) {
                volumeStatus.setStatus(Status.ERROR)
                        .addLogMessage(MessageFormat.format("No changes in unmount failures of force stop Rman DB ''{0}'' dump after {1} seconds.",
                                        databaseConfiguration.getDbSid(), attemptsToUnmount * waitPeriodBeforeRetryUnmountSec),
                                "ERROR");
            } else if (mountDetails == null) {
                volumeStatus.setStatus(Status.STOPPED)
                        .addLogMessage(MessageFormat.format("NFS ''{0}'' successfully unmounted from directory ''{1}'' in {2} attempt(s) to unmount it.",
                                mountConfiguration.buildSource(), mountConfiguration.getTarget(), attemptsToUnmount - waitAttemptsLeft));
            }
        } catch (Exception e) {
            volumeStatus.setStatus(Status.ERROR)
                    .addLogMessage(MessageFormat.format("Attempt {0} of {1} failed with error: {2}",
                            attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, e.getMessage()),
                            "WARNING");
        }
    }

    /**
     * Deletes the target directory only when no mount is reported there, so a mounted share's
     * contents are never removed.
     */
    private void recheckUnmountAndRemoveDirectory(GiConfiguration giConfiguration) {
        if (Objects.isNull(fileSystemService.getMountDetails(giConfiguration, true))) {
            Utils.removeFilesSilently(Collections.singletonList(giConfiguration.getMountConfiguration().getTarget()), giConfiguration.getVolumeStatus());
        }
    }

    /**
     * Lists the PIDs holding files open under the target and kills each one except the agent's own
     * Java process. A kill counts as successful only if its output is blank; any failure is logged
     * as a warning and the loop continues.
     */
    private void findAndKillProcessByOpenedFiles(GiConfiguration configuration) throws Exception {
        String targetDirectory = configuration.getMountConfiguration().getTarget();
        String javaProcessesId = processService.getOwnJavaProcessesId(configuration);
        String processListString = processService.getListsOfProcessesFromOpenFiles(targetDirectory, configuration);
        // The split handles both LF and CRLF endings; a blank listing means no processes.
        List<String> processList = StringUtils.isBlank(processListString) ? Collections.emptyList() : Arrays.asList(processListString.split("\\r?\\n"));

        if (!processList.isEmpty()) {
            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}", processList.size(), targetDirectory, StringUtils.join(processList, ", ")));

            for (String pid : processList) {
                // Exact string comparison against the agent's own process id.
                if (!pid.equals(javaProcessesId)) {
                    configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
                    String killProcessCommandOutput = null;
                    try {
                        killProcessCommandOutput = processService.killProcess(pid, configuration);
                        if (StringUtils.isBlank(killProcessCommandOutput)) {
                            configuration.getVolumeStatus()
                                    .addLogMessage(MessageFormat.format("Process {0} blocking directory {1} was killed.", pid, targetDirectory));
                        } else {
                            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, killProcessCommandOutput), "WARNING");
                        }
                    } catch (Exception e) {
                        configuration.getVolumeStatus().addLogMessage(
                                MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, ExceptionUtils.getMessage(e)), "WARNING");
                    }
                } else {
                    configuration.getVolumeStatus().addLogMessage(MessageFormat.format("Process {0} belongs to GI-Agent application. Skip it from kill list.", pid), "WARNING");
                }
            }
        } else {
            configuration.getVolumeStatus().addLogMessage(MessageFormat.format("No files are open in directory ''{0}''", targetDirectory));
        }
    }

    public GoldenImageService(final FileSystemService fileSystemService,
                              final ProcessService processService,
                              final DatabaseService databaseService,
                              final ConnectionService connectionService) {
        this.fileSystemService = fileSystemService;
        this.processService = processService;
        this.databaseService = databaseService;
        this.connectionService = connectionService;
    }
}
