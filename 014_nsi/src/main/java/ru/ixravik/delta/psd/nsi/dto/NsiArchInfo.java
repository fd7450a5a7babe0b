/*
 * Describes an archive: its file name, its archive type and the list of NsiDataFile entries inside
 * it, exposed through getters only. toString writes the whole structure, nested entries included,
 * as JSON through this class's shared mapper.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class NsiArchInfo {
    private String fileName;
    private String archType;
    private List<NsiDataFile> dataFiles;

    @Override
    public String toString(){
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    static ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.setTimeZone(TimeZone.getDefault());
        // The SimpleDateFormat takes the JVM default zone when it is created, so it matches the
        // mapper's zone. NsiDataFile dates use their own annotated pattern with this mapper's
        // zone.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    public String getFileName() {
        return fileName;
    }

    public String getArchType() {
        return archType;
    }

    public List<NsiDataFile> getDataFiles() {
        return dataFiles;
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list show up in toString
     * output. There are no setters or no-argument constructor, so fields are fixed at
     * construction.
     */
    public NsiArchInfo(final String fileName, final String archType, final List<NsiDataFile> dataFiles) {
        this.fileName = fileName;
        this.archType = archType;
        this.dataFiles = dataFiles;
    }
}
