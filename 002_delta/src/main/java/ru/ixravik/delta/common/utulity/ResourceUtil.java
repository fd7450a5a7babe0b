/*
 * Opens classpath resources as streams or files, taking the path as parts joined with '/'.
 */
package ru.ixravik.delta.common.utulity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class ResourceUtil {

	private ResourceUtil() {
	}

    public static InputStream getResourceAsStream(Class<?> clazz, String ... path) {
        // Class.getResourceAsStream resolves a path without a leading '/' relative to clazz's
        // package, unlike the class-loader lookup in getResourceAsFileIgnoreError.
        return clazz.getResourceAsStream( String.join("/", path) );
    }
    
    public static InputStream getResourceAsStreamIgnoreError(Class<?> clazz, String ... path) {
        try {
			return clazz.getResourceAsStream( String.join("/", path) );
		} catch (Exception e) {
		}
        return null;
    }

    public static File getResourceAsFileIgnoreError(Class<?> clazz, String ... path) {
        URL resource = clazz.getClassLoader().getResource( String.join("/", path) );
        if (resource == null) {
            return null;
        }
        try {
            return new File(resource.toURI());
        } catch (Exception e) {
            // Reached when the URL cannot become a file URI, as with a resource inside a jar; the
            // File is then built from the URL's raw path text.
            return new File(resource.getFile());
        }
    }
    
}
