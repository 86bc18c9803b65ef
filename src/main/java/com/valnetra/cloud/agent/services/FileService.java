/*
 * Lists the agent's log files under a logs directory relative to the working directory, filters
 * them by the date in their names and packs the chosen ones into a zip archive returned as a
 * stream. zipLogs gets names from getAllLogFileNamesAfterDate, which filters the names from
 * getLogFilenamesList, and copies each file into the archive through addFileToZip.
 */
package com.valnetra.cloud.agent.services;

import com.valnetra.cloud.agent.commons.exception.AgentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class FileService {
    private static final Logger log = LoggerFactory.getLogger(FileService.class);


    /**
     * Relative to the process working directory, for example ./logs on Unix-like systems.
     */
    private static final String logsDirPath = MessageFormat.format(".{0}logs", File.separator);
    private static final String LAST_LOG_FILENAME = "cloud-agent.log";

    public InputStream zipLogs(LocalDate fromDate) throws IOException {
        log.debug("zipLogs {} ", fromDate);
        // Fixed name in the working directory, so each call overwrites the archive left by the
        // previous one.
        String zipFilePath = "output.zip";
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            getAllLogFileNamesAfterDate(fromDate)
                    .forEach(
                            filePath -> {
                                // A file that cannot be read is logged and skipped, and the
                                // archive still gets the others.
                                try {
                                    addFileToZip(logsDirPath + File.separator + filePath, zos);
                                } catch (IOException fileException) {
                                    log.warn("Couldn't add file to zip archive", fileException);
                                }
                            }
                    );
        } catch (IOException zipException) {
            throw new AgentException("Couldn't add files to zip archive", zipException);
        }

        // The try block has already closed the zip streams, so this stream reads a finished
        // archive; the caller is responsible for closing it.
        File zipFile = new File(zipFilePath);
        return Files.newInputStream(zipFile.toPath());
    }

    private void addFileToZip(String filePath, ZipOutputStream zos) throws IOException {
        File file = new File(filePath);
        // The input stream is closed on every path, an exception from the read included.
        try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zos.putNextEntry(zipEntry);

            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }

            zos.closeEntry();
        }
    }

    /**
     * Always keeps cloud-agent.log, plus any other file whose name holds a yyyy-MM-dd date on or
     * after the given date; names without a parsable date are dropped.
     */
    public List<String> getAllLogFileNamesAfterDate(final LocalDate date) {
        // Define the date format
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return getLogFilenamesList().stream()
                .filter(name -> {
                    if (LAST_LOG_FILENAME.equals(name)) {
                        return true;
                    }
                    LocalDate fileDate;
                    try {
                        // Extract the date part from the filename
                        String dateString = name.substring(name.indexOf('.') + 1, name.lastIndexOf(".log"));
                        fileDate = LocalDate.parse(dateString, formatter);
                    } catch (Exception e) {
                        return false;
                    }
                    // The comparison is inclusive, so a file dated exactly on the given date is
                    // kept.
                    return !fileDate.isBefore(date);
                })
                .collect(Collectors.toList());
    }

    /**
     * Walks the logs directory recursively and returns bare file names without their directories.
     * A missing directory yields an empty list, and a failed walk becomes AgentException.
     */
    public List<String> getLogFilenamesList() throws AgentException {
        if (log.isDebugEnabled()) {
            log.debug("getLogFilenamesList");
        }
        List<String> fileList = new ArrayList<>();
        Path path = Paths.get(logsDirPath);
        if (!Files.exists(path)) {
            return fileList;
        }
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (!Files.isDirectory(file)) {
                        fileList.add(file.getFileName().toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Error while getting list of archives: {0}", ex.getMessage()));
        }
        return fileList;
    }

}
