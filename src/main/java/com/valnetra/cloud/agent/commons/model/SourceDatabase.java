/*
 * Describes a source database as a bean that is filled from JSON and checked with Bean Validation.
 * It holds identity, credentials, connection details, backup and storage settings, cloud and SSH
 * parameter blocks, a refresh schedule and a parallelism setting. Lombok generates chained getters
 * and setters. The owning agent is kept out of JSON and API docs, so it must be set in code
 * through setAgent. Equality and hashing cover a fixed subset of fields, so changes to the other
 * fields do not affect them.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.model.aws.AwsParameters;
import com.valnetra.cloud.agent.commons.model.ssh.SshParameters;
import com.valnetra.cloud.agent.commons.validation.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Accessors(chain = true)
@SuppressWarnings({"PMD.LinguisticNaming", "PMD.NPathComplexity"})
public class SourceDatabase {

    private static final Logger log = LoggerFactory.getLogger(SourceDatabase.class);

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    protected String id;

    @Size(min = 1, max = 50)
    protected String name;

    @Size(max = 255)
    protected String description;

    @Size(min = 1, max = 50)
    protected String version;

    // The agent is hidden from the API model and from JSON, so it never arrives through
    // deserialization.
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    private Agent agent;

    private String dbUser;

    private String dbPassword;

    private String newDbPassword;

    private String sysPassword;

    @Size(max = 50)
    private String backupLogin;

    @Size(max = 255)
    private String backupPassword;

    private int dbPort;

    @Size(min = 1, max = 1000)
    private String dbService;

    private String osUser;

    @Size(max = 50)
    private String dbSid;

    @Size(max = 255)
    private String dbHomeDir;

    @Size(max = 255)
    private String instanceName;

    @Size(max = 255)
    private String backupPath;

    // The default is "NFS". Values are checked against StorageTypeEnum, which has only ISCSI and
    // NFS, so "FSX" fails validation.
    @BelongsToEnum(enumClass = StorageTypeEnum.class, message = "Must be a member of StorageTypeEnum")
    private String storageType = StorageTypeEnum.NFS.name();

    private int capacityGB;

    @Size(max = 50)
    private String storageUser;

    @Size(max = 255)
    private String storagePassword;

    @Size(max = 255)
    private String iqn;

    private AwsParameters awsParameters;

    private OracleRDSParameters oracleRdsParameters;

    private String mssqlVdbUser;

    private String mssqlVdbPassword;

    @Valid
    protected SshParameters sshParameters;

    private boolean compression;

    private ObjectNode refreshSchedule;

    @BelongsToEnum(enumClass = DatabaseType.class, message = "Must be a member of DatabaseType")
    private String type;

    // The default of 1 already lies within the allowed range of 1 to 100.
    @Min(1)
    @Max(100)
    private int parallelProcessNo = 1;

    // createdAt is marked read-only in the API docs and is written in the form given by the
    // JsonFormat pattern.
    @ApiModelProperty(example = "2020-11-22 23:50:00.123+0200", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;

    // Equality needs the exact same runtime class. newDbPassword, storage fields, capacityGB,
    // refreshSchedule, sshParameters, parallelProcessNo and createdAt are not compared, so two
    // records that differ only in these are equal. The agent comparison relies on Agent.equals.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;
        SourceDatabase that = (SourceDatabase) o;
        // dbPort is a primitive and is compared directly, while compression is boxed by
        // Objects.equals.
        return dbPort == that.dbPort &&
                Objects.equals(id, that.id) &&
                Objects.equals(agent, that.agent) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(version, that.version) &&
                Objects.equals(dbUser, that.dbUser) &&
                Objects.equals(dbPassword, that.dbPassword) &&
                Objects.equals(sysPassword, that.sysPassword) &&
                Objects.equals(backupLogin, that.backupLogin) &&
                Objects.equals(backupPassword, that.backupPassword) &&
                Objects.equals(dbService, that.dbService) &&
                Objects.equals(osUser, that.osUser) &&
                Objects.equals(dbSid, that.dbSid) &&
                Objects.equals(dbHomeDir, that.dbHomeDir) &&
                Objects.equals(instanceName, that.instanceName) &&
                Objects.equals(backupPath, that.backupPath) &&
                Objects.equals(type, that.type) &&
                Objects.equals(awsParameters, that.awsParameters) &&
                Objects.equals(oracleRdsParameters, that.oracleRdsParameters) &&
                Objects.equals(compression, that.compression) &&
                Objects.equals(mssqlVdbUser, that.mssqlVdbUser) &&
                Objects.equals(mssqlVdbPassword, that.mssqlVdbPassword);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields that equals compares, which keeps equal objects at equal
        // hash codes. A field added to one method must be added to the other.
        return Objects.hash(id, agent, name, description, version, dbUser, dbPassword, sysPassword, dbPort, dbService, osUser, dbSid,
                dbHomeDir, type, instanceName, backupPath, awsParameters, oracleRdsParameters, mssqlVdbUser, mssqlVdbPassword, compression);
    }

    // The explicit setter takes the place of the Lombok one, so that JsonIgnore keeps agent out of
    // JSON. It returns this to match the chained accessors.
    @JsonIgnore
    public SourceDatabase setAgent(Agent agent) {
        this.agent = agent;
        return this;
    }

    // The same date pattern sits on the setter, so incoming JSON is parsed in the format used for
    // output.
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    public SourceDatabase setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
        return this;
    }
}
