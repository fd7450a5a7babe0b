/*
 * Reads .properties data from files, streams and line lists, and keeps the text lines of a
 * properties file in step with an in-memory Properties object. Line lists first go through
 * entries(), which joins continued lines so a scratch Properties can load each entry alone.
 * isPropsChanged compares each entry's value with props. The two updateLinesFromProps methods
 * rebuild the lines: blank and comment entries stay as they were, each keyed entry is rewritten as
 * key=value through convertPropValue, and keys found only in props are added at the end. Keys
 * named in decPars are compared after decryption, so two different ciphertexts of the same plain
 * value count as equal.
 */
package ru.ixravik.delta.common.utulity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixravik.delta.common.service.JasyptService;

public class PropUtil {

    private PropUtil() {
    }
    
    public static Properties readProps(Path pathfile, Charset cs) {
        // A null charset means the platform default; readLines follows the same rule.
        Charset filecs = cs!=null ? cs : Charset.defaultCharset();
        Properties props = new Properties();
        // A missing file gives an empty Properties, while a read failure gives null.
        if( !pathfile.toFile().exists() ) return props;
        try( FileReader reader = new FileReader(pathfile.toFile(), filecs) ) {
            props.load(reader);
        } catch (IOException e) {
            return null;
        }
        return props;    	
    }

    public static Properties readProps(final InputStream is) {
        Properties props = new Properties();
        try {
            // An IOException is swallowed, so an empty or partly filled Properties comes back; the
            // stream is left open for the caller.
            props.load(is);
        } catch (IOException e) {}
        return props;    	
    }
    
    public static List<String> readLines(Path pathfile, Charset cs) {
        Charset filecs = cs!=null ? cs : Charset.defaultCharset();
        List<String> result = null;
        try {
            // Any read failure returns null, including a missing file, unlike readProps, which
            // returns an empty result when the file is missing.
            result = Files.readAllLines(pathfile, filecs);
        } catch (IOException e) {
            return null;
        }
        return result;
    }

    public static List<String> readLines(final InputStream inputStream, Charset cs) {
        Charset charset = (cs!=null ? cs : Charset.defaultCharset());
        // Closing the reader at the end of the try block also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset)) ){
            return reader
              .lines()
              .collect(Collectors.toList());
        } catch (IOException e) {
            return null;
        }
    }    
    
    public static String propsToString(Properties props) {
        try (StringWriter sw = new StringWriter() ) {
            // store writes a date comment line first, then each entry escaped as in a .properties
            // file; a null comment adds no further line.
            props.store(sw, null);
            return sw.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns value escaped as it would appear after '=' in a file written by
     * Properties.store(Writer): one entry is stored under a fixed key, and that key is cut off the
     * written line. For example, C:\dir becomes C\:\\dir, and a leading space is escaped. Writer
     * output leaves non-ASCII characters as they are. A null value is stored as "", so the result
     * is "".
     */
    public static String convertPropValue(String value) {
        final String key="KEY";
        final String keyeq = key+"=";
        Properties p = new Properties();
        p.setProperty(key, value==null ? "" : value );
        try (StringWriter sw = new StringWriter() ) {
            p.store(sw, null);
            // Only the line starting with KEY= is taken, which skips the date comment; if no line
            // matches, the original value is returned.
            Optional<String> pval = sw.toString().lines().filter(s->s.startsWith(keyeq)).findAny();
            return pval.map(s->s.substring(keyeq.length())).orElse(value);
        } catch (IOException e) {
            return value;
        }
    }    
    
    /**
     * Joins a line whose value goes on with a trailing backslash (an odd number of them) to the
     * next line, so that each entry is parsed whole. Comment lines are never continued.
     */
    private static List<String> entries(final List<String> lines) {
        List<String> entries = new LinkedList<>();
        boolean continued = false;
        for(String s:lines) {
            entries.add(continued ? entries.remove(entries.size() - 1) + "\n" + s : s);
            // Example: a line ending a=1\ is joined to the next, while a=1\\ ends where it is,
            // because its two backslashes encode one literal backslash. The joined text keeps the
            // newline, so Properties.load still sees a continuation.
            continued = entries.get(entries.size() - 1).matches("(?s)\\s*[^#!\\s].*(?<!\\\\)(\\\\\\\\)*\\\\");
        }
        return entries;
    }

    /**
     * Each entry is parsed on its own, and only its first key is used. Lines that give no entry,
     * such as blanks and comments, are skipped. A key that props lacks is compared with the line's
     * own value. Keys found only in props count as a change.
     */
    public static boolean isPropsChanged(final List<String> lines, final Properties props, final Set<String> decPars, final JasyptService crypto) throws Exception {
        Properties p = new Properties();
        Set<String> keySet = new HashSet<>();
        for(String s:entries(lines)) { 
        	// p is reused for every entry and must be cleared, or a key from an earlier entry
        	// could be taken as this entry's key.
        	p.clear();
            try ( StringReader sr = new StringReader(s) ) {
                p.load( sr );
            } catch (IOException e) {
                throw new Exception("Ошибка обработки параметров: "+e.getMessage());
            }
            if( p.isEmpty() ) continue;
            
            // An entry is one logical line, so p holds exactly one key here.
            String key = (String) p.keySet().toArray()[0];
            keySet.add(key);
            String value = decryptValue(key, p.getProperty(key), decPars, crypto);
            // When props lacks the key, the line's own value is the default, so that key never
            // counts as changed. Example: a line pwd=X and props pwd=Y that both decrypt to the
            // same text are equal when pwd is in decPars.
            String propValue = decryptValue(key, props.getProperty(key, value), decPars, crypto);
            if( ! propValue.equals(value) ) { //значение не соответствует
                return true;
            }
        }
        // Any key in props that never appeared in the lines makes the result true.
        Set<String> propsSet = props.keySet().stream().map(v->(String) v).collect(Collectors.toSet());
        propsSet.removeAll(keySet);
        return ! propsSet.isEmpty();
    }
    
    /**
     * Returns the rebuilt lines, or null when no entry changed and props adds no key. Each keyed
     * entry becomes key=escaped value, so ':' or space separators and multi-line values become one
     * key=value line.
     */
    public static List<String> updateLinesFromProps(final List<String> lines, final Properties props, final Set<String> decPars, final JasyptService crypto) throws Exception {
        Set<String> linesKeySet = new HashSet<>();
        List<String> newLines = new LinkedList<>();
        boolean updated = false;
        Properties p = new Properties();
        for(String s:entries(lines)) { 
        	p.clear();
            try ( StringReader sr = new StringReader(s) ) {
                p.load( sr );
            } catch (IOException e) {
                throw new Exception("Ошибка обработки параметров: "+e.getMessage());
            }
            if( p.isEmpty() ) {
                newLines.add(s);
                continue;
            }
            
            String key = (String) p.keySet().toArray()[0];
            linesKeySet.add(key);
            String srcValue = p.getProperty(key);
            String value = decryptValue(key, srcValue, decPars, crypto);
            // For a key in decPars, encValue is the source text encrypted again; any difference
            // from srcValue marks the entry as changed.
            String encValue = encryptValue(key, srcValue, decPars, crypto);
            String propValue = decryptValue(key, props.getProperty(key, srcValue), decPars, crypto);
            boolean changed = !propValue.equals(value) || !encValue.equals(srcValue);
            updated = updated || changed; 
            // Unchanged entries keep their source text. Changed entries take the props value
            // (srcValue when props lacks the key) exactly as props holds it; it is neither
            // decrypted nor encrypted here.
            newLines.add( key+"="+convertPropValue( changed ? props.getProperty(key, srcValue) : srcValue ) );
        }
        Set<String> propsSet = props.keySet().stream().map(v->(String) v).collect(Collectors.toSet());
        propsSet.removeAll(linesKeySet);
        // Keys found only in props are appended after all existing lines, in HashSet iteration
        // order, which is not defined.
        for( String k:propsSet ) {
            newLines.add(k+"="+convertPropValue(props.getProperty(k)));
        }
        return ( !updated && propsSet.isEmpty() ) ? null : newLines;
    }

    public static List<String> updateLinesFromProps(final List<String> lines, final Properties props) throws Exception {
        Set<String> linesKeySet = new HashSet<>();
        List<String> newLines = new LinkedList<>();
        boolean updated = false;
        Properties p = new Properties();
        for(String s:entries(lines)) { 
        	p.clear();
            try ( StringReader sr = new StringReader(s) ) {
                p.load( sr );
            } catch (IOException e) {
                throw new Exception("Ошибка обработки параметров: "+e.getMessage());
            }
            if( p.isEmpty() ) {
                newLines.add(s);
                continue;
            }
            
            String key = (String) p.keySet().toArray()[0];
            linesKeySet.add(key);
            // Unlike the crypto overload, every keyed entry is written with the props value, and
            // updated records whether any of them differs from the line's text.
            String newValue = props.getProperty(key);
            String srcValue = p.getProperty(key);
            updated = updated || ( !newValue.equals( srcValue ) );
            newLines.add( key+"="+convertPropValue( newValue ));
        }
        Set<String> propsSet = props.keySet().stream().map(v->(String) v).collect(Collectors.toSet());
        propsSet.removeAll(linesKeySet);
        for( String k:propsSet ) {
            newLines.add(k+"="+convertPropValue(props.getProperty(k)));
        }
        return ( !updated && propsSet.isEmpty() ) ? null : newLines;
    }
    
    /**
     * Decrypts only when both decPars and crypto are given and the key is listed; otherwise value
     * passes through unchanged, and encryptValue works the same way.
     */
    private static String decryptValue(final String key, final String value, final Set<String> decPars, final JasyptService crypto) throws Exception {
        if( decPars!=null && crypto!=null ) 
            return decPars.contains(key) ? crypto.decrypt(value) : value;
        return value;
    }

    private static String encryptValue(final String key, final String value, final Set<String> decPars, final JasyptService crypto) throws Exception {
        if( decPars!=null && crypto!=null ) 
            return decPars.contains(key) ? crypto.encrypt(value) : value;
        return value;
    }
    
}
