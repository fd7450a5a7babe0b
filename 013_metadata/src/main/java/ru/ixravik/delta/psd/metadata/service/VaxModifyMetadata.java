/*
 * Runs the CAB metadata import for a file already on disk. The file name must end in .CAB. The
 * file is copied into a fresh temporary folder, and the folder and name are then passed to the CAB
 * parser.
 */
package ru.ixravik.delta.psd.metadata.service;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VaxModifyMetadata {
    private final static Logger log = LoggerFactory.getLogger(VaxModifyMetadata.class);

    @Autowired
    private MetaExecuteService vaxService;

    @Autowired
    private MetaDirService metaDirService;    
    
    @Autowired
    @Qualifier("psdDataSource")
    DataSource dataSource;

    
    public void modify(String fullName) throws Exception {
        modify(new File(fullName));
    }
    
    public void modify(File file) throws Exception {
        // The connection is closed by try-with-resources whether the import returns or throws.
        try (Connection connection = dataSource.getConnection()) {
            log.info("vaxModifyMatadata - modify");

            connection.setAutoCommit(false);

            String tmpDir = metaDirService.createTempMetaDir(); // создание tmp-рабочей папки

            String fileName = file.getName();
            // substring throws StringIndexOutOfBoundsException for names shorter than four
            // characters; any other extension raises VaxException.
            if (false == fileName.substring(fileName.length() - 4).equalsIgnoreCase(".CAB")) {
                throw new VaxException("Обрабатываются только САВ-архивы");
            }

            Path sourceFile = Paths.get(file.getParent()+File.separator+fileName);
            // tmpDir and the name are joined with no separator, so the copy lands inside the
            // folder only if createTempMetaDir returns a path ending in one.
            Path targetFile = Paths.get(tmpDir + fileName);
            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

            // Uses the two-argument parser overload, without the ignore flag that the upload
            // controller passes.
            vaxService.cabParserFullCab(tmpDir, fileName);
        }
    }


}
