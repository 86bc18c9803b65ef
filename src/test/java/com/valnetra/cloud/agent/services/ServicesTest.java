package com.valnetra.cloud.agent.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valnetra.cloud.agent.commons.dto.VdbConfiguration;
import com.valnetra.cloud.agent.commons.model.MountConfiguration;
import com.valnetra.cloud.agent.commons.model.Status;
import com.valnetra.cloud.agent.commons.model.VdbType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Service paths that run without a database host.
 */
@SpringBootTest
class ServicesTest {

    @Autowired
    private VDBService vdbService;

    @Autowired
    private ProcessService processService;

    @Test
    void unsupportedVdbTypeEndsInError() throws Exception {
        VdbConfiguration configuration = new VdbConfiguration(null, null, null, false);
        configuration.setVolumeId("vdb-postgres");
        configuration.setMountConfiguration(new MountConfiguration().setVdbType(VdbType.POSTGRES));
        vdbService.startVdbCreation(configuration);
        for (int i = 0; i < 100 && configuration.getVolumeStatus().getStatus() == Status.IN_PROGRESS; i++) {
            Thread.sleep(50);
        }
        assertEquals(Status.ERROR, vdbService.getVolumeStatus("vdb-postgres").getStatus());
    }

    /**
     * A large, compressed resource inside a dependency's jar is not read whole by one read call.
     */
    @Test
    void copyResourceFileCopiesAJarResourceWhole(@TempDir Path directory) throws Exception {
        String resource = "META-INF/spring-autoconfigure-metadata.properties";
        File copy = processService.copyResourceFile(resource, directory.toString(), "metadata.properties");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
