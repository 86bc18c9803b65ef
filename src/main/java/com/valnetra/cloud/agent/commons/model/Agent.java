package com.valnetra.cloud.agent.commons.model;

/**
 * The agent a source database belongs to; kept out of JSON and carries no data here.
 */
public class Agent {
}
