/*
 * Discovers Oracle databases on a remote Linux host by running shell commands over one SSH session
 * and parsing their text output. Source discovery starts from each pmon process, reads ORACLE_HOME
 * and ORACLE_SID from its environment, finds the listener for that home and its non-loopback
 * ports, and reads the home's owner. Target discovery joins running homes and their owners with
 * entries read from oratab files at fixed paths. Each public method opens its own session, passes
 * it to every helper and disconnects it in a finally block. Helpers run each output through
 * processService.getPowerShellErrorLines and throw AgentException when any error line is reported.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.exception.AgentException;
import com.valnetra.cloud.agent.commons.model.db.discovery.SourceOracleDiscovery;
import com.valnetra.cloud.agent.commons.model.db.discovery.TargetOracleDiscovery;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OracleDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(OracleDiscoveryService.class);

    /**
     * Column 2 of ps -ef is the PID, so the output is one PID per line for every process line
     * containing "pmon".
     */
    private static final String ORA_PMON_PROCESS_IDS_COMMAND = "sudo ps -ef | grep pmon | grep -v grep | awk '{print $2}'";
    /**
     * %s is a pmon PID; strings splits the NUL-separated environment into lines, giving text such
     * as "ORACLE_HOME=/u01/db" that getOracleHome cuts after the first '='.
     */
    private static final String ORACLE_HOME_COMMAND = "sudo strings /proc/%s/environ | egrep 'ORACLE_HOME'";
    private static final String ORACLE_SID_COMMAND = "sudo strings /proc/%s/environ | egrep 'ORACLE_SID'";
    /**
     * %s is the shell-quoted home, and "--" ends grep options so a home starting with '-' is still
     * read as a pattern; output may hold several PIDs, one per line.
     */
    private static final String LISTENER_PROCESS_ID_COMMAND = "sudo ps -ef |grep tns | grep -v grep | grep -- %s | awk '{print $2}'";
    /**
     * Takes the netstat lines whose "PID/Program name" column holds one of the listener PIDs.
     * Loopback addresses are excluded, so only externally reachable endpoints count.
     */
    private static final String LISTENER_ENDPOINT_ID_COMMAND = "sudo netstat -ltnp | grep -E -- %s | grep -v \"127.0.0.1\" | grep -v grep | awk '{print $4}'";
    /**
     * -d lists the home directory itself rather than its contents, and column 3 of ls -l is the
     * owner name.
     */
    private static final String ORACLE_OWNER_COMMAND = "sudo ls -ltrd -- %s |  awk '{print $3}'";

    /**
     * Accepts 1 to 8 ASCII letters or digits, e.g. "ORCL1" passes while "orcl_1" or "ORCLDB123"
     * fails.
     */
    private static final Pattern ORACLE_SID_PATTERN = Pattern.compile("^[A-Za-z0-9]{1,8}$");

    // Locations checked for oratab files
    private static final String[] ORATAB_FILE_PATHS = new String[]{"/etc/oratab", "/var/opt/oracle/oratab", "/usr/local/etc/oratab", "/opt/oracle/oratab", "/usr/oracle/oratab"};

    /**
     * Used only to detect error lines in command output.
     */
    private final ProcessService processService;
    /**
     * Opens sessions and runs every remote command.
     */
    private final ConnectionService connectionService;

    // Listener ports that are never taken as the database port
    private final Set<String> notDbPorts = Sets.newHashSet("5500");

    @Inject
    public OracleDiscoveryService(ProcessService processService, ConnectionService connectionService) {
        this.processService = processService;
        this.connectionService = connectionService;
        log.debug("{} created", getClass().getSimpleName());
    }

    /**
     * This method discovers oracle DBs running on the source host
     */
    public Set<SourceOracleDiscovery> discoverOracleDbOnSource(SshParameters sshParameters) throws JSchException, IOException {
        // Checks run in a fixed order per PID: home, SID, listener, endpoints, then owner, because
        // the listener and owner lookups are keyed by the validated home.
        log.debug("discoverOracleDbOnSource");
        Set<SourceOracleDiscovery> instances = new HashSet<>();
        Session session = null;
        try {
            session = connectionService.openSession(sshParameters);
            String[] pmonProcessIds = getPmonProcessIds(session);

            for (String pmonProcessId : pmonProcessIds) {
                if (StringUtils.isNotBlank(pmonProcessId)) {
                    String oracleHome = getOracleHome(pmonProcessId, session);
                    if (!isOracleHomeValid(oracleHome)) {
                        log.warn("Invalid Oracle home {}", oracleHome);
                        continue;
                    }
                    String oracleSid = getOracleSid(pmonProcessId, session);
                    if (!isOracleSidValid(oracleSid)) {
                        log.warn("Invalid Oracle SID {}", oracleSid);
                        continue;
                    }

                    String listenerProcessId = getListenerProcessId(oracleHome, session);
                    if (StringUtils.isBlank(listenerProcessId)) {
                        log.warn("Listener process ID is blank for oracle home {}", oracleHome);
                        continue;
                    }

                    // getOracleHomeOwner throws AgentException on blank output; nothing here
                    // catches it, so one failing home ends the whole source discovery, though the
                    // finally block still disconnects.
                    String[] availableEndpoints = getAvailableListenerEndpoints(listenerProcessId, session);
                    String oracleOwner = getOracleHomeOwner(oracleHome, session);


                    String dbPort = Arrays.stream(availableEndpoints)
                            .filter(StringUtils::isNotBlank)
                            .map(s -> s.substring(s.lastIndexOf(":") + 1))
                            .filter(p -> !notDbPorts.contains(p)).findAny().orElse(null);
                    // isNumeric is false for null and "", so a listener with no usable endpoint
                    // skips the instance.
                    if (!StringUtils.isNumeric(dbPort)) {
                        log.warn("Defined port {} is not numeric", dbPort);
                        continue;
                    }

                    // Reached only with a numeric port, so "1521" becomes Integer 1521.
                    instances.add(new SourceOracleDiscovery(oracleHome, oracleSid, oracleOwner, StringUtils.isBlank(dbPort) ? null : Integer.valueOf(dbPort)));
                } else {
                    log.warn("Detected empty pmon process id");
                }
            }

            log.debug("Found launched oracle instances on source {}", instances);
            return instances;
        } finally {
            if (session != null) {
                // Runs on success and on every exception, so no session outlives the call.
                session.disconnect();
            }
        }
    }

    /**
     * This method discovers launched and installed oracle DBs on the target host
     */
    public Set<TargetOracleDiscovery> discoverOracleDbOnTarget(SshParameters sshParameters) throws JSchException, IOException {
        log.debug("discoverOracleDbOnTarget");
        Session session = null;
        try {
            session = connectionService.openSession(sshParameters);
            // findLaunchedInstances returns a new mutable HashSet, which lets the installed
            // instances be added into it directly.
            Set<TargetOracleDiscovery> allInstances = findLaunchedInstances(session);
            allInstances.addAll(findInstalledInstances(session));
            log.debug("Found all oracle instances on target {}", allInstances);
            return allInstances;
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    private Set<TargetOracleDiscovery> findInstalledInstances(Session session) throws JSchException, IOException {
        log.debug("findInstalledInstances");
        Set<TargetOracleDiscovery> installedInstances = new HashSet<>();

        List<String> oratabFiles = findOratabFilesContent(session);

        for (String oratabFileContent : oratabFiles) {
            installedInstances.addAll(findInstalledInstance(oratabFileContent, session));
        }

        log.debug("Found installed oracle instances on target {}", installedInstances);
        return installedInstances;
    }

    /**
     * An "ls -A" with stderr discarded prints nothing for a missing path, so only paths with
     * non-blank output are read with cat.
     */
    private List<String> findOratabFilesContent(Session session) throws JSchException, IOException {
        log.debug("findOratabFilesContent paths = {}", Arrays.stream(ORATAB_FILE_PATHS).toArray());
        List<String> oratabFilesContent = new ArrayList<>();
        for (String oratabFilePath : ORATAB_FILE_PATHS) {
            boolean isFile = StringUtils.isNotBlank(connectionService.execSshCommand(session, MessageFormat.format("ls -A {0} 2> /dev/null", oratabFilePath), false, new ArrayList<>()));
            if (isFile) {
                oratabFilesContent.add(connectionService.execSshCommand(session, "cat " + oratabFilePath, true, new ArrayList<>()));
            }
        }
        return oratabFilesContent;
    }

    private List<TargetOracleDiscovery> findInstalledInstance(String oratabFileContent, Session session) {
        // Keyed by home, so a home listed twice in one file gives one entry, holding the owner
        // found last.
        Map<String, String> oraHomesOraUsers = new HashMap<>();
        try {
            for (String line : oratabFileContent.split("\\r?\\n")) {
                // Skip comments and empty lines; entries are SID:ORACLE_HOME:FLAG
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    // For "ORCL:/u01/db:N" the parts are ["ORCL", "/u01/db", "N"]; lines with
                    // fewer than three fields are ignored.
                    String[] parts = line.split(":");
                    if (parts.length >= 3) {
                        String oracleHome = parts[1];
                        // A blank home or one whose owner cannot be read, such as a removed
                        // installation, skips this entry only.
                        String osUser;
                        try {
                            osUser = getOracleHomeOwner(oracleHome, session);
                        } catch (AgentException e) {
                            log.warn("Skip oratab entry {}: {}", line, e.getMessage());
                            continue;
                        }
                        if (!isOsUserValid(osUser)) {
                            log.warn("OsUser {} is not valid", osUser);
                            continue;
                        }
                        if (StringUtils.isNotBlank(oracleHome)) {
                            oraHomesOraUsers.put(oracleHome, osUser);
                        } else {
                            log.warn("Oracle home is blank for oratabFileContent {}", oratabFileContent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an SSH or IO error, stops parsing this file and
            // propagates as AgentException out of target discovery.
            log.error("Could not find installed instance for oratab file content {} on target due to error", oratabFileContent, e);
            throw new AgentException(e);
        }
        // Yields one TargetOracleDiscovery per distinct home, paired with its owner.
        return oraHomesOraUsers.entrySet().stream().map(e -> new TargetOracleDiscovery(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /**
     * Unlike source discovery, only the home is validated; SID and listener are not looked up, and
     * an owner lookup failure propagates.
     */
    private Set<TargetOracleDiscovery> findLaunchedInstances(Session session) throws JSchException, IOException {
        log.debug("findLaunchedInstances");
        Set<TargetOracleDiscovery> launchedInstances = new HashSet<>();

        String[] pmonProcessIds = getPmonProcessIds(session);

        for (String pmonProcessId : pmonProcessIds) {
            if (StringUtils.isNotBlank(pmonProcessId)) {
                String oracleHome = getOracleHome(pmonProcessId, session);
                if (!isOracleHomeValid(oracleHome)) {
                    log.warn("Invalid Oracle Home {}", oracleHome);
                    continue;
                }
                String oracleOwner = getOracleHomeOwner(oracleHome, session);
                launchedInstances.add(new TargetOracleDiscovery(oracleHome, oracleOwner));
            } else {
                log.warn("Detected empty pmon process id");
            }
        }
        log.debug("Found launched instances {}", launchedInstances);
        return launchedInstances;
    }

    private String[] getPmonProcessIds(Session session) throws JSchException, IOException {
        String pmonsOutput = connectionService.execSshCommand(session, ORA_PMON_PROCESS_IDS_COMMAND, false, new ArrayList<>());
        if (!processService.getPowerShellErrorLines(pmonsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get pmon process ids drive list:\r\n{0}", pmonsOutput));
        }
        // Empty output splits into [""], which callers log as an empty pmon process id rather than
        // failing.
        String[] pmonProcessIds = pmonsOutput.split("\\r?\\n");
        log.debug("Pmon processIds {}", Arrays.stream(pmonProcessIds).toArray());
        return pmonProcessIds;
    }


    private String getOracleHome(String pmonProcessId, Session session) throws JSchException, IOException {
        String oracleHomeOutput = connectionService.execSshCommand(session, String.format(ORACLE_HOME_COMMAND, pmonProcessId), false, new ArrayList<>());
        if (!processService.getPowerShellErrorLines(oracleHomeOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home:\r\n{0}", oracleHomeOutput));
        }
        // indexOf returns -1 when no '=' exists, so substring(0) keeps the whole output; if
        // several environment lines match, everything after the first '=' is kept, spans lines and
        // is later rejected by containsOneWord.
        String oracleHome = oracleHomeOutput.substring(oracleHomeOutput.indexOf("=") + 1);
        log.debug("For PmonProcessId {} got oracle home {}", pmonProcessId, oracleHome);
        return oracleHome.trim();
    }

    private boolean isOracleHomeValid(String oracleHome) {
        // The blank check is needed because containsOneWord alone accepts "": "".split gives one
        // element.
        return StringUtils.isNotBlank(oracleHome) && containsOneWord(oracleHome);
    }

    private boolean isOracleSidValid(String oracleSid) {
        if (StringUtils.isBlank(oracleSid)) {
            return false;
        }
        Matcher matcher = ORACLE_SID_PATTERN.matcher(oracleSid);
        return matcher.matches();
    }

    private boolean isOsUserValid(String osUser) {
        return StringUtils.isNotBlank(osUser) && containsOneWord(osUser);
    }

    /**
     * Trims, then counts whitespace-separated tokens, e.g. "/u01/db" gives 1 and
     * "/u01/db\nORACLE_HOME=/x" gives 2.
     */
    private boolean containsOneWord(String s) {
        return (s.trim().split("\\s+").length == 1);
    }

    private String getOracleSid(String pmonProcessId, Session session) throws JSchException, IOException {
        String oracleSidOutput = connectionService.execSshCommand(session, String.format(ORACLE_SID_COMMAND, pmonProcessId), false, new ArrayList<>());
        if (!processService.getPowerShellErrorLines(oracleSidOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle sid:\r\n{0}", oracleSidOutput));
        }
        String oracleSid = oracleSidOutput.substring(oracleSidOutput.indexOf("=") + 1);
        log.debug("For PmonProcessId {} got oracle sid {}", pmonProcessId, oracleSid);
        return oracleSid.trim();
    }

    private String getListenerProcessId(String oracleHome, Session session) throws JSchException, IOException {
        String listenerProcessIdOutput = connectionService.execSshCommand(session, String.format(LISTENER_PROCESS_ID_COMMAND, shellQuote(oracleHome)), false, new ArrayList<>());
        if (!processService.getPowerShellErrorLines(listenerProcessIdOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get listener process Id:\r\n{0}", listenerProcessIdOutput));
        }
        log.debug("For oracle home {} got listener process id {}", oracleHome, listenerProcessIdOutput);
        // May return several PIDs separated by newlines; getAvailableListenerEndpoints splits them
        // again.
        return listenerProcessIdOutput.trim();
    }

    private String[] getAvailableListenerEndpoints(String listenerProcessId, Session session) throws JSchException, IOException {
        // For PIDs "1234\n5678" this builds " (1234|5678)/", matching netstat's "PID/Program name"
        // column such as " 1234/tnslsnr"; the leading space and trailing slash keep it from
        // matching 11234.
        String pidPattern = " (" + String.join("|", listenerProcessId.split("\\s+")) + ")/";
        String endpointsOutput = connectionService.execSshCommand(session, String.format(LISTENER_ENDPOINT_ID_COMMAND, shellQuote(pidPattern)), false, new ArrayList<>());
        if (!processService.getPowerShellErrorLines(endpointsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get available listener endpoints:\r\n{0}", endpointsOutput));
        }
        String[] availableEndpoints = endpointsOutput.split("\\r?\\n");
        log.debug("For listener process Id {} got listener endpoints {}", listenerProcessId, availableEndpoints);
        return availableEndpoints;
    }


    private String getOracleHomeOwner(String oracleHome, Session session) throws JSchException, IOException {
        String ownerOutput = connectionService.execSshCommand(session, String.format(ORACLE_OWNER_COMMAND, shellQuote(oracleHome)), false, new ArrayList<>());
        // Blank output is rejected first so the message says no owner was returned;
        // findInstalledInstance relies on this exception to skip an oratab entry.
        if (StringUtils.isBlank(ownerOutput)) {
            throw new AgentException("Error on get oracle home owner - no output");
        }
        if (!processService.getPowerShellErrorLines(ownerOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home owner:\r\n{0}", ownerOutput));
        }
        log.debug("For oracleHome {} got oracle home owner {}", oracleHome, ownerOutput);
        return ownerOutput.trim();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so O'Brien becomes 'O'\''Brien'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
