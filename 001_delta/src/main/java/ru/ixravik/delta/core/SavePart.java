/*
 * Spills code/segment parts of a store model to temporary files, one segment per file, and reads
 * them back by position, as JSON in editor mode or as Java-serialized maps otherwise. add removes
 * a segment from the caller's map, writes it under tempPath and appends the file to files. In
 * editor mode structure records which file index holds each code/segment pair. iterator and
 * iterator3 replay the stored parts through get or get2 and then yield one in-memory map, and save
 * merges the JSON parts into one output file.
 */
package ru.ixravik.delta.core;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.exception.StopException;

class SavePart {
    private static final Logger log = LoggerFactory.getLogger(SavePart.class);

    /**
     * True writes JSON parts and fills structure; false writes serialized maps and leaves
     * structure empty, so the duplicate checks in the iterators only find pairs in editor mode.
     */
    private final boolean toEditor;
    private final File tempPath;
    /**
     * Part files in write order; a file's position here is the index used by get, get2 and
     * structure.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Code to segment to index in files, filled by add in editor mode and used to restore the
     * nesting that the JSON part files do not hold.
     */
    private final Map<String, Map<String, Integer>> structure = new HashMap<>();
    private Gson gson;

    /**
     * Moves one segment out of appMap into a new part file; a missing code or segment is only
     * logged at debug level. The segment is removed from the caller's map, so after this call the
     * data lives in the file instead.
     */
    void add(String code, String keyr, Map<String, StoreDataModel.StoreCodeMap> appMap) {
        StoreDataModel.StoreCodeMap codeMap;
        Map<String, Map<String, String>> strMap;

        codeMap = appMap.get(code);
        if (codeMap != null) {
            strMap = codeMap.remove(keyr);
            if (strMap != null) {
                // For example code A and segment S give SavePart.A.S.json in editor mode and
                // SavePart.A.S.bin otherwise.
                File file = new File(tempPath.getPath(), String.format("%s.%s.%s.%s", SavePart.class.getSimpleName(), code, keyr, toEditor ? "json" : "bin"));
                try {
                    StoreDataModel.remove_special_code(strMap);
                    if (toEditor) {
                        Map<String, Integer> keyrFileMap;
                        if ((keyrFileMap = structure.get(code)) != null) {
                            // The recorded index is files.size() before this file is appended,
                            // which is the position it gets at the end of add; adding the same
                            // pair twice stops with a duplicate error.
                            if (keyrFileMap.put(keyr, files.size()) != null)
                                throw new StopException(getDublicateMessage(code, keyr));
                        } else {
                            (keyrFileMap = new HashMap<>()).put(keyr, files.size());
                            structure.put(code, keyrFileMap);
                        }
                        // Only the segment body is written; its code and segment keys are kept in
                        // structure.
                        MainLogic.putMap2Json(file.getPath(), strMap);
                    } else {
                        // A binary part holds a complete one-entry map {code: {segment: body}}, so
                        // get returns it as read without structure.
                        StoreDataModel.StoreCodeMap keyrMap = new StoreDataModel.StoreCodeMap();
                        keyrMap.put(keyr, strMap);
                        Map<String, StoreDataModel.StoreCodeMap> outCodeMap = new HashMap<>();
                        outCodeMap.put(code, keyrMap);

                        try (ByteArrayOutputStream byteObject = new ByteArrayOutputStream();
                             ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteObject);
                             OutputStream outputStream = new FileOutputStream(file.getPath(), false);) {
                            objectOutputStream.writeObject(outCodeMap);
                            outputStream.write(byteObject.toByteArray());
                        }
                    }
                    // Appended only after the write returned, so each entry in files names a
                    // written part.
                    files.add(file);
                } catch (IOException e) {
                    throw new StopException(e);
                }
            } else
                if (log.isDebugEnabled()) {
                    log.debug("'{}' - сегмент не найден", keyr);
                }
        } else if (log.isDebugEnabled()) {
            log.debug("'{}' - приложение не найдено", code);
        }
    }

    /**
     * Yields every stored part by index and then elem, after stopping with a duplicate error if
     * any code/segment pair of elem is already in structure. The count is fixed here: with 3 files
     * and a non-null elem, next gives get(0), get(1), get(2), then elem, then throws
     * NoSuchElementException.
     */
    Iterator<Map<String, StoreDataModel.StoreCodeMap>> iterator(final Map<String, StoreDataModel.StoreCodeMap> elem) {
        String code;
        StoreDataModel.StoreCodeMap keyrMap;
        Map<String, Integer> keyrFileMap;

        if (elem != null) {
            for (Map.Entry<String, StoreDataModel.StoreCodeMap> elemEntry : elem.entrySet()) {
                if ((keyrFileMap = structure.get(code = elemEntry.getKey())) != null) {
                    if ((keyrMap = elemEntry.getValue()) != null) {
                        for (String keyr : keyrMap.keySet())
                            if (keyrFileMap.containsKey(keyr))
                                throw new StopException(getDublicateMessage(code, keyr));
                    }
                }
            }
        }

        return new Iterator<Map<String, StoreDataModel.StoreCodeMap>>() {
            private int index = 0;
            private int size = files.size() + (elem != null ? 1 : 0);

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public Map<String, StoreDataModel.StoreCodeMap> next() {
                if (index < files.size())
                    return get(index++);
                else if (elem != null && index == files.size()) {
                    index++;
                    return elem;
                } else
                    throw new NoSuchElementException();
            }
        };
    }

    /**
     * Copies elem into a map with raw values and delegates to iterator3.
     */
    Iterator<Map<String, Map>> iterator2(final Map<String, StoreDataModel.StoreCodeMap> elem) {
        return iterator3(elem == null ? null : elem.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    /**
     * Raw-map form of iterator: same duplicate check against structure, then get2 for each part
     * and elem last.
     */
    Iterator<Map<String, Map>> iterator3(final Map<String, Map> elem) {
        String code;
        Map keyrMap;
        Map<String, Integer> keyrFileMap;

        if (elem != null) {
            for (Map.Entry<String, Map> elemEntry : elem.entrySet()) {
                if ((keyrFileMap = structure.get(code = elemEntry.getKey())) != null) {
                    if ((keyrMap = elemEntry.getValue()) != null) {
                        for (Object keyr : keyrMap.keySet())
                            if (keyrFileMap.containsKey(keyr))
                                throw new StopException(getDublicateMessage(code, (String) keyr));
                    }
                }
            }
        }

        return new Iterator<Map<String, Map>>() {
            private int index = 0;
            private int size = files.size() + (elem != null ? 1 : 0);

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public Map<String, Map> next() {
                if (index < files.size())
                    return get2(index++);
                else if (elem != null && index == files.size()) {
                    index++;
                    return elem;
                } else
                    throw new NoSuchElementException();
            }
        };
    }

    Map<String, StoreDataModel.StoreCodeMap> get(int index) {
        if (toEditor) {
            try (Reader reader = new FileReader(files.get(index), SysUtils.csUTF8)) {
                if (gson == null)
                    gson = new Gson();
                // Gson builds untyped nested maps here; the declared generic types are not checked
                // on assignment.
                Map<String, Map<String, String>> body = gson.fromJson(reader, Map.class);
                Map<String, StoreDataModel.StoreCodeMap> outCodeMap = new HashMap<>();
                // The file holds only the segment body, so the code and segment levels are
                // restored from structure.
                for (Map.Entry<String, Map<String, Integer>> structureEntry : structure.entrySet())
                    for (Map.Entry<String, Integer> keyrFileEntry : structureEntry.getValue().entrySet())
                        if (keyrFileEntry.getValue() == index) {
                            StoreDataModel.StoreCodeMap keyrMap = new StoreDataModel.StoreCodeMap();
                            keyrMap.put(keyrFileEntry.getKey(), body);
                            outCodeMap.put(structureEntry.getKey(), keyrMap);
                            return outCodeMap;
                        }
                return outCodeMap;
            } catch (IOException e) {
                throw new StopException(e);
            }
        } else {
            try (InputStream inputStream = new FileInputStream(files.get(index));
                 ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {
                return (Map<String, StoreDataModel.StoreCodeMap>)objectInputStream.readObject();
            } catch (Exception e) {
                throw new StopException(e);
            }
        }
    }

    /**
     * Same as get but typed with raw inner maps; binary parts are read directly in that shape.
     */
    Map<String, Map> get2(int index) {
        if (toEditor) {
            return get(index).entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        } else {
            try (InputStream inputStream = new FileInputStream(files.get(index));
                 ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {
                return (Map<String, Map>)objectInputStream.readObject();
            } catch (Exception e) {
                throw new StopException(e);
            }
        }
    }

    /**
     * Editor mode only: drains the remaining segments of outCodeMap into part files, then writes
     * every part into fileName as one JSON object {code: {segment: body}} and returns fileName. A
     * pair in outCodeMap that is already stored stops with a duplicate error.
     */
    String save(String fileName, Map<String, StoreDataModel.StoreCodeMap> outCodeMap) {
        if (!toEditor)
            throw new StopException("Для данного режима наполнения метод недоступен");

        try (OperationTime ot = new OperationTime(SavePart.class.getSimpleName() + ".save.outCodeMap")) {
            save(outCodeMap);
        }

        if (files.size() == 0)
            throw new StopException("Нет данных для сохранения");

        // Assembles one JSON object by copying each part's JSON file verbatim under its code/segment keys
        try (
                OperationTime ot = new OperationTime(SavePart.class.getSimpleName() + ".save.toEditor");
                OutputStream outputStream = new FileOutputStream(fileName, false);
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        ) {
            byte[] bytes = new byte[1024 * 10000];
            writer.append('{');

            boolean commaCode = false;
            // Codes and segments are written in HashMap iteration order, not in the order they
            // were added.
            for (Map.Entry<String, Map<String, Integer>> structureEntry : structure.entrySet()) {
                if (commaCode) {
                    writer.append(',');
                } else commaCode = true;

                writer.append('"').append(structureEntry.getKey()).append("\":{");

                boolean commaKeyr = false;
                for (Map.Entry<String, Integer> keyrFileEntry : structureEntry.getValue().entrySet()) {
                    if (commaKeyr) {
                        writer.append(',');
                    } else commaKeyr = true;

                    // The flush is needed because the part bytes below go straight to
                    // outputStream, bypassing the writer; text still buffered in the writer would
                    // otherwise land after them.
                    writer.append('"').append(keyrFileEntry.getKey()).append("\":").flush();

                    try (InputStream inputStream = new FileInputStream(files.get(keyrFileEntry.getValue()));) {
                        int length;
                        while ((length = inputStream.read(bytes)) != -1)
                            outputStream.write(bytes, 0, length);
                    }
                }

                writer.append('}');
            }
            writer.append('}');
        } catch (Exception e) {
            throw new StopException(e);
        }

        return fileName;
    }

    private void save(final Map<String, StoreDataModel.StoreCodeMap> outCodeMap) {
        StoreDataModel.StoreCodeMap codeMap;

        if (outCodeMap != null) {
            for (Map.Entry<String, StoreDataModel.StoreCodeMap> outCodeMapEntry : outCodeMap.entrySet()) {
                if ((codeMap = outCodeMapEntry.getValue()) != null) {
                    String code = outCodeMapEntry.getKey();
                    // A copy of the segment names is iterated because add removes each segment
                    // from codeMap.
                    Set<String> keyrSet = new HashSet<>();
                    keyrSet.addAll(codeMap.keySet());
                    for (String keyr : keyrSet)
                        add(code, keyr, outCodeMap);
                }
            }
        }
    }

    int size() {
        return files.size();
    }

    /**
     * Deletes the part files without checking the results of delete and empties files and
     * structure.
     */
    void clear() {
        for (File file : files)
            file.delete();
        files.clear();
        for (Map<String, Integer> value : structure.values())
            value.clear();
        structure.clear();
    }

    private static String getDublicateMessage(String code, String keyr) {
        return String.format("Дублирование кода приложения '%s' и сегмента '%s'", code, keyr);
    }

    SavePart(final boolean toEditor, final File tempPath) {
        this.toEditor = toEditor;
        this.tempPath = tempPath;
    }
}
