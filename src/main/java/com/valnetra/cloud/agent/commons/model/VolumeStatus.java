/*
 * Tracks a volume operation's status, progress percentage, stage and an in-memory log that is
 * never serialised. Callers set totalSteps, then call markStepCompleted after each step to advance
 * currentStep and recompute percent. updateDetails copies the log into details with sensitive
 * values replaced.
 */
package com.valnetra.cloud.agent.commons.model;

import com.valnetra.cloud.agent.commons.Utils;
import com.valnetra.cloud.agent.commons.dto.SensitiveDataHolder;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class VolumeStatus {

    private Status status;

    private int percent;

    private long diskSize;

    private Date creation;

    private String oracleVersion;

    private String serviceName;

    private String details;

    private String stageName;

    private Integer stagePercent;

    @JsonIgnore
    private List<String> logs = new ArrayList<>();

    @JsonIgnore
    private int currentStep = 1;

    @JsonIgnore
    private int totalSteps;

    @JsonIgnore
    private boolean forceStop = false;

    public VolumeStatus addLogMessage(String message) {
        logs.add(Utils.currentTimestampBlock(message));
        return this;
    }

    public VolumeStatus addLogMessage(String message, String level) {
        logs.add(Utils.currentTimestampBlock(message, level));
        return this;
    }

    public VolumeStatus addLogMessage(String message, String level, String tag) {
        logs.add(Utils.currentTimestampBlock(message, level, tag));
        return this;
    }

    public VolumeStatus updatePercent(int completedStep) {
        // A zero totalSteps or an out-of-range step leaves percent unchanged.
        if (totalSteps > 0 && completedStep >= 0 && completedStep <= totalSteps) {
            this.percent = Utils.calculatePercentage(completedStep, totalSteps);
        }

        return this;
    }

    public VolumeStatus markStepCompleted() {
        if (totalSteps > 0 && currentStep >= 0 && currentStep <= totalSteps) {
            // The post-increment scores the step just finished, then moves on. With currentStep 1
            // and totalSteps 3, percent is computed for 1 of 3 and currentStep becomes 2. Once
            // currentStep passes totalSteps, further calls do nothing.
            updatePercent(currentStep++);
        }

        return this;
    }

    public VolumeStatus updateDetails(SensitiveDataHolder sensitiveDataHolder) {
        // A null holder leaves details as it was. Otherwise details is rebuilt from every log
        // line, joined by CRLF, rather than appended to.
        if (null != sensitiveDataHolder) {
            StringJoiner joiner = new StringJoiner("\r\n");

            for (int i = 0; i < logs.size(); i++) {
                joiner.add(Utils.replaceSensitiveData(logs.get(i), sensitiveDataHolder));
            }

            this.details = joiner.toString();
        }

        return this;
    }
}
