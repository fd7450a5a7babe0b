/*
 * Manages report files for one bik/date/code location as two directories: a committed one and a
 * pending one under a "temp" root. In the pending directory, a non-empty file is a new or
 * replacement version and an empty file marks the committed file of that name as deleted. Both
 * directories are merged by list, where pending entries hide committed ones with the same
 * lower-cased name, and upload, delete, restore, rename and copy only change the pending
 * directory. confirm applies those changes to the committed directory and then empties the pending
 * one, while discard empties it without applying anything. Name conflicts are checked
 * case-insensitively, while lookups of an existing file match the exact name.
 */
package ru.ixravik.delta.core.services;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.FileIO;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;

public class ReportFileService {
	
    private static final Logger log = LoggerFactory.getLogger(ReportFileService.class);
    
    private static final String FILE_NOT_FOUND = "Файл не найден";
    private static final String FILE_ALREADY_EXISTS = "Файл уже загружен";
    private static final String INVALID_NAME = "Недопустимое имя";
    /**
     * Static and volatile, so one failed hard-link attempt switches every instance and thread to
     * plain copying.
     */
    private static volatile boolean useCreateLink = true;
    
    /**
     * Committed files: <files root>/bik/date/code.
     */
    private final File filePath;
    /**
     * Pending changes: <files root>/temp/bik/date/code; empty files here are deletion markers.
     */
    private final File tempPath;
    
    /**
     * One merged-list entry, serialized by files() as filename, filesize, filedate and temporary;
     * temporary is true when the file lives in the pending directory.
     */
    @JsonPropertyOrder({"filename","filesize","filedate","temporary"})
    class FileInfo {
    	 
    	 @JsonIgnore
    	 private final File file;
    	 
    	 @JsonProperty("temporary")
    	 private final boolean temporary;
         
         @JsonGetter("filename")
         String getName() {
             return file.getName();
         }
         
         @JsonGetter("filesize")
         long length() {
             return file.length();
         }
         
         @JsonGetter("filedate")
         long lastModified() {
             return file.lastModified();
         }
         
         // Overloads rather than overrides Object.equals, and compares the exact name
         // case-sensitively.
         boolean equals(String fileName) {
             return file.getName().length() == fileName.length() && file.getName().equals(fileName);
         }
         
         // Expects the argument already lower-cased; only this entry's name is lowered here.
         boolean equalsLowerCase(String fileName) {
             return file.getName().length() == fileName.length() && file.getName().toLowerCase().equals(fileName);
         }
         
         private FileInfo(final File file, final boolean temporary) {   
        	 this.file = file;
        	 this.temporary = temporary;
        }   
    }
    
    ReportFileService(String bik, String date, String code) {           
        try {
            // Parsing only validates the date and its result is discarded; the formatter is a
            // shared static, so the parse locks on it to keep concurrent requests from using it at
            // the same time.
            synchronized (SysUtils.dfUTC_DATE) {SysUtils.dfUTC_DATE.parse(date);}
        } catch (ParseException e) {
            throw new InvalidParameterException(e.getMessage());
        }  
        // Each part becomes a directory level, so each must be a single plain name that cannot
        // climb out of the files root.
        requireName(bik);
        requireName(date);
        requireName(code);
        filePath = Paths.get(Config.getFilesPath(), bik, date, code).toFile();
        tempPath = Paths.get(Config.getFilesPath(), "temp", bik, date, code).toFile();
    }

    // accepts only a single path element that names an entry inside its directory
    private static String requireName(final String name) {
        // "." and ".." are rejected by value because each parses to a single name element and
        // would pass the structural check below.
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new InvalidParameterException(INVALID_NAME);
        }
        Path path = Paths.get(name);
        // The final equality catches names that Path normalizes, such as "a/", which parses to "a"
        // and therefore differs from the input.
        if (path.isAbsolute() || path.getRoot() != null || path.getNameCount() != 1
                || !name.equals(path.getFileName().toString())) {
            throw new InvalidParameterException(INVALID_NAME);
        }
        return name;
    }
    
    /**
     * Builds the committed directory path only, without the name checks the constructor applies.
     */
    public static String getPath(String bik, String date, String code) {
		return Paths.get(Config.getFilesPath(), bik, date, code).toString();
	}
	
	/**
	 * Refuses a name that matches a visible file case-insensitively, except an empty entry such as
	 * a deletion marker, which is removed so the new content takes its place.
	 */
	void upload(final String fileName, final Consumer<File> callback) throws IOException {
		requireName(fileName);
		String fileNameLowerCase = fileName.toLowerCase();
        for (final FileInfo fileInfo : this.list(true)) {
            if (fileInfo.equalsLowerCase(fileNameLowerCase)) {
                if (fileInfo.length() == 0) {
                	FileIO.delete(fileInfo.file);
                	callback.accept(tempPath);
                	return;
                }
                throw new InvalidParameterException(FILE_ALREADY_EXISTS);
            }
        }
        if (!tempPath.exists())
        	FileIO.mkdirs(tempPath);
        callback.accept(tempPath);
    }
    
	/**
	 * Searches list(false), which places pending files first and hides committed ones they shadow,
	 * so the pending version wins and names under a deletion marker are not found.
	 */
	String getPath(String fileName) throws FileNotFoundException{
        for (final FileInfo fileInfo : this.list(false)) {
            if (fileInfo.equals(fileName))
                return fileInfo.file.getPath();
        }
        throw new FileNotFoundException(FILE_NOT_FOUND);
    }
    
    /**
     * For a pending non-empty file, the file is dropped and turned into a deletion marker when a
     * committed file has the same exact name. For a committed file, a marker is created. For an
     * existing marker, nothing changes.
     */
    void delete(final String fileName) throws IOException {
        for (final FileInfo fileInfo : this.list(true)) {
            if (fileInfo.equals(fileName)) {
            	if (fileInfo.temporary) {
            		if (fileInfo.length() > 0) {
            			FileIO.delete(fileInfo.file);
                        if ( new File( filePath, fileInfo.file.getName()).exists() )
                        	FileIO.createNewFile(fileInfo.file);
            		}
            	} else {
            		if( !tempPath.exists() )
            			FileIO.mkdirs(tempPath);
            		FileIO.createNewFile( new File(tempPath, fileName));
            	}
                return;
            }
        }
        throw new FileNotFoundException(FILE_NOT_FOUND);
    }
    
    /**
     * Only an existing deletion marker can be removed, which makes the committed file visible
     * again; any other case reports not found.
     */
    void restore(final String fileName) throws IOException {
        for (final FileInfo fileInfo : this.list(true)) {
            if (fileInfo.equals(fileName) && fileInfo.temporary && fileInfo.length() == 0 ) {
            	FileIO.delete( fileInfo.file );
                return;
            }
        }
        throw new FileNotFoundException(FILE_NOT_FOUND);
    }
    
    String files() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this.list(false));
    }    
        
    /**
     * Splitting "b/d/c/n.xml" gives four parts: the first three pick the destination location and
     * the fourth is the new name. Any other part count is rejected.
     */
    void copy(final String fileName, final String target)  throws IOException {
    	String[] targets = target.split("/");
        if(targets.length!=4) {
        	throw new InvalidParameterException("Неподдерживаемый формат места назначения");
        }
        String source = getPath(fileName);
        ReportFileService service = new ReportFileService(targets[0], targets[1], targets[2]);
        // The copy goes through the destination's upload, so it lands in that location's pending
        // area under the same name-conflict rules.
        service.upload(targets[3], new Consumer<File>() { @Override public void accept(File tempPath) {
            try {
				Files.copy(Paths.get(source), Paths.get(tempPath.getPath(), targets[3]));
			} catch (IOException ioe) {
				throw sneakyThrow(ioe);
			}
       }});
    }
    
    /**
     * Copies every visible file into another location as a single unit: upload each, then confirm.
     * Nothing happens when this location has no files.
     */
    void copyTo(String bik, String date, String code) throws IOException {
         List<FileInfo> listFiles = list(false);
         if ( listFiles.size() > 0 ) {
             for (final FileInfo fileInfo : listFiles) {
                 // list(false) shows only non-empty pending files, so pending deletion markers on
                 // either side do not block the copy.
                 if (fileInfo.temporary) {
                	 throw new InvalidParameterException("Есть незавершённая транзакция в исходных данных");
                 }
             }
             
             ReportFileService target = new ReportFileService( bik, date, code);
             for (final FileInfo fileInfo : target.list(false)) {
                 if (fileInfo.temporary) {
                	 throw new InvalidParameterException("Есть незавершённая транзакция в пункте назначения");
                 }
             }
             
             for (final FileInfo fileInfo : listFiles) {
                 final String fileName = fileInfo.getName();
                 try {
                     target.upload(fileName, new Consumer<File>() { @Override public void accept(File tempPath) {
                         try {
							Files.copy(Paths.get( ReportFileService.this.getPath(fileName)), Paths.get(tempPath.getPath(), fileName));
						} catch (IOException ioe) {
							throw sneakyThrow(ioe);
						}
                     }});
                 } catch( IOException | RuntimeException ex ){
                    // The first failed file drops everything already staged at the destination
                    // before the exception is rethrown.
                    target.discard();
                     throw ex;
                 }
             }
             target.confirm();
         }
    }
    
    /**
     * A rename is recorded in the pending area. A pending file is moved under the new name, while
     * a committed file is linked or copied under the new name and its old name is marked deleted.
     */
    void rename(final String fileName, final String target) throws IOException {
        requireName(target);
        List<FileInfo> listFiles = list(true);
        String targetLowerCase = target.toLowerCase();
        for (final FileInfo fileInfo : listFiles) {
            // Another entry that matches the new name case-insensitively blocks the rename unless
            // it is a deletion marker; the entry being renamed is exempt, which allows case-only
            // renames.
            if (!fileInfo.equals(fileName) && fileInfo.equalsLowerCase(targetLowerCase)
                    && !(fileInfo.temporary && fileInfo.length() == 0))
                throw new InvalidParameterException(FILE_ALREADY_EXISTS);
        }
        for (final FileInfo fileInfo : listFiles) {  
        	if (fileInfo.equals(fileName)) {
        		if (fileInfo.temporary) {
        			if (fileInfo.length() > 0) {
	                    File file;
	                    // For a case-only rename such as a.xml to A.xml, the file first moves to a
	                    // fresh temporary name and then to the target, instead of being renamed
	                    // straight onto a name that differs only in case.
	                    if (fileName.equalsIgnoreCase(target)) {  
	                        file = File.createTempFile("temp", null, tempPath);
	                        FileIO.delete(file);
	                        FileIO.renameTo(fileInfo.file, file);
	                    } else
	                        file = fileInfo.file;
	                    FileIO.renameTo(file, new File(tempPath, target));
        			}
        		} else {  
	                if (!tempPath.exists()) {
	                	FileIO.mkdirs(tempPath);
	                }
	                // No deletion marker is needed for a case-only rename, because confirm deletes
	                // the committed file that matches the new name case-insensitively before it
	                // adds the new one.
	                if (!fileName.equalsIgnoreCase(target))
	    				FileIO.createNewFile(new File(tempPath, fileName));
	    			copy(fileInfo.file.toPath(),Paths.get(tempPath.getPath(),target));
	    		}
                return;
            }
        }
        throw new InvalidParameterException(FILE_NOT_FOUND);
    }
    
    /**
     * Applies deletion markers first, then replaces each committed file whose name matches a
     * non-empty pending file case-insensitively, and finally empties the pending directory.
     */
    void confirm() throws IOException {
        if( tempPath.exists() ) {
            File[] files = tempPath.listFiles();
            if (filePath.exists()) {
                for (File file : files) {
                    if (file.length() == 0)
                    	FileIO.delete( new File( filePath, file.getName()));
                }
            } else
            	FileIO.mkdirs(filePath);
                
            for (File file : files) {
                if (file.length() > 0) {
                    String fileNameLowerCase = file.getName().toLowerCase();
                    // The directory is listed again for every pending file, so names deleted in
                    // earlier passes are no longer seen.
                    for (final String name : filePath.list()) {
                    	if (fileNameLowerCase.length() == name.length() && fileNameLowerCase.equals( name.toLowerCase() ) ) {
                    		FileIO.delete( new File(filePath, name));
                            break;
                    	}
                    }
            		// With a hard link, the committed file keeps the data after clear_directory
            		// removes the pending link.
            		copy(file.toPath(), Paths.get( filePath.getPath(), file.getName()) );
                }
            }
            clear_directory(tempPath);
        }
    }
    
    void discard() throws IOException {
    	clear_directory(tempPath);
	}
    
    /**
     * Removes committed and pending files alike, along with any parent directories that become
     * empty.
     */
    void clear() throws IOException {
    	clear_directory(filePath);
    	clear_directory(tempPath);
	}
    
    /**
     * Pending entries come first, followed by committed files whose lower-cased name is not taken
     * by any pending entry; withDeleted only controls whether deletion markers appear themselves.
     */
    private List<FileInfo> list(final boolean withDeleted) {
        List<FileInfo> result = null;
        List<String> processed = null;

        if( tempPath.exists() ) {
            File[] files = tempPath.listFiles();
            if( files.length > 0 ) {
                result = new ArrayList<>();
                processed = new ArrayList<>();
                for (File file : files) {
                    if (file.length() > 0 || withDeleted) {
                        result.add(new FileInfo( file, true));
                    }
                    // Deletion markers are recorded even when they are not listed, which keeps the
                    // committed files they mark out of the result.
                    processed.add(file.getName().toLowerCase() );
                }
            }
        }
        if (filePath.exists()) {
        	File[] files = filePath.listFiles();
        	if( files.length > 0 ) {
	            if( result == null )
	                result = new ArrayList<>(files.length);
	            for (File file : files) {
	                if (processed == null || !processed.contains(file.getName().toLowerCase())) {
	                    result.add( new FileInfo( file, false) );
	                }
	            }
        	}
        }
        // When neither directory has files, the method returns the shared immutable empty list.
        return result != null ? result : Collections.<FileInfo>emptyList();
    }
    
	// tries a hard link first; once linking fails, falls back to copying for good
	private static void copy(final Path source,final Path target) throws IOException {
        if (useCreateLink) {
            try {
                Files.createLink(target, source);
                return;
            } catch (Exception e) {
            	// Any exception turns linking off, whatever caused it.
            	useCreateLink = false;
                log.error(e.getMessage());
            }
        }

        log.warn("use copy routine: {}", source.getFileName().toString());
        
        Files.copy(source, target);
    }
	
	private static void clear_directory(File path) throws IOException {
		if( path.exists() ) {
	    	for( File file : path.listFiles() )
	    		Files.delete( file.toPath() );
	    	// Deletes the directory itself and then up to two parents while each delete succeeds.
	    	// For the pending area this removes code, date and bik when they are empty, and always
	    	// stops before the "temp" directory.
	    	for (int index=1;index < 4 && path.delete(); path=path.getParentFile(),index++);
		}
	}

	// rethrows a checked exception unchanged from a method that cannot declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
