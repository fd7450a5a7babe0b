/*
 * Loads the 7-Zip-JBinding native library from the lib directory of the working directory and
 * initialises SevenZip with it; any failure, including link errors, is only logged.
 */
package ru.ixravik.delta.foiv.app.config;

import java.io.File;

import net.sf.sevenzipjbinding.SevenZip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryConfiguration {
    private static final Logger log = LoggerFactory.getLogger(LibraryConfiguration.class);

    public void post() {
        try {
            // mapLibraryName adds the platform prefix and suffix, giving the file name expected on
            // the current OS.
            File lib = new File("lib" + File.separator + System.mapLibraryName("7-Zip-JBinding"));
            System.load(lib.getAbsolutePath());
            SevenZip.initLoadedLibraries();
            log.info("7-Zip-JBinding Library loaded");
        } catch (Throwable e) {
            log.error("Failed to load 7-Zip-JBinding Library: " + e.getMessage(), e);
        }
    }
}
