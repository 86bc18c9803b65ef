package com.valnetra.cloud.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CloudAgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(CloudAgentApplication.class, args);
    }
}
