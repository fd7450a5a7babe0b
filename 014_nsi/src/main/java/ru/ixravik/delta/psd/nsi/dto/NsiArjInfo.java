/*
 * Pairs a file name with the list of NsiDataFile entries found in it, exposed only through
 * getters. toString writes the structure, nested entries included, as JSON through a shared mapper
 * set to the JVM default zone.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class NsiArjInfo {
    private String fileName;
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
        // The new SimpleDateFormat starts in the JVM default zone, so it agrees with the zone set
        // on the line above.
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    public String getFileName() {
        return fileName;
    }

    public List<NsiDataFile> getDataFiles() {
        return dataFiles;
    }

    /**
     * Stores the list reference the caller passes, so changes made to it later appear in toString
     * output.
     */
    public NsiArjInfo(final String fileName, final List<NsiDataFile> dataFiles) {
        this.fileName = fileName;
        this.dataFiles = dataFiles;
    }
}
