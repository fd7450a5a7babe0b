/*
 * Runs the text-related script functions by name. Formatting requests go to a formatter that is
 * created on first use, while the file functions open, write, close and load text files. Only one
 * output writer is held at a time: TXTFILEOPEN creates it, TXTMAKEROW appends lines to it, and
 * TXTFILECLOSE closes it and can copy the result, so rows and closing need an open file first. The
 * loaders read a file as DOS 866 or Windows-1251 and store the text in a variable or a buffer
 * through inherited helpers. Any failure inside a function is logged, and the call then returns an
 * empty string.
 */
package ru.ixravik.delta.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.engine.CoreFunc;

class PsdTxtFuncs extends PsdBaseFunc {

    private static final Logger log = LoggerFactory.getLogger(PsdTxtFuncs.class);

    /**
     * Stays null until getPsdTxtFormatter first needs it, so clear only resets it once it exists.
     */
    private PsdTxtFormatter psdTxtFormatter;
    /**
     * Null until the first TXTFILEOPEN; after closing, the object is kept with its closed flag
     * set.
     */
    private PsdTxtFileWriter psdTxtFileWriter;


    PsdTxtFuncs(@NonNull MainLogic mainLogic) {
        super(mainLogic);
    }

    @Override
    void clear() {
        if (psdTxtFormatter != null) {
            psdTxtFormatter.clear();
        }
    }

    @Override
    String doFunc(CoreFunc funcName, List<String> pars) {
        // Logs only when debug logging is enabled and MainLogic is not in its own debug mode.
        if (log.isDebugEnabled() && !MainLogic.isDebug()) {
            log.debug("doFunc: funcName={}; pars={}", funcName, String.join(";", pars));
        }

        // Exceptions thrown by the helpers, such as a missing file or bad numeric parameters, land
        // in the catch below; the function then returns "" instead of "0".
        try {
            switch (funcName) {
                case TXTSETTRAFARET:
                    return getPsdTxtFormatter().doTxtSetTrafaret(pars);
                case TXTSETCOLUMN:
                    return getPsdTxtFormatter().doTxtSetColumn(pars); //     функция TXTSETCOLUMN(pos, len) trafaret[.txt]; set trafaret
                case TXTOUTSTRING:
                    return getPsdTxtFormatter().doTxtGetOutString(pars); //    функция TXTOUTSTRING() out form.
                case TXTMAKEROW:
                    return txtMakeRow(pars); //	функция ТХТMAKEROW(); write into file.
                // -===== Файлы и файловые операции П*Д
                case TXTFILEOPEN:
                    //#OPEN
                    return txtFileOpen(pars);
                case TXTFILECLOSE:
                    //#CLOSE
                    return txtFileClose(pars);
                case TXTFILELOAD:
                    // Текстовый файл в массив
                    return doTxtFileLoad(pars);
                case TXTFILELOADALL:
                    // Файл скопом
                    return doTxtFileLoadAll(pars);
                case TXTFILESHOW:
                    // Сообщить имя ТХТ файла для обработки
                    // зя последующей настройки формата вывода
                    return txtFileShow(pars);
                default:
                    funcNotFound(funcName);
            }
        } catch (Throwable e) {
            log.error(StackTrace.getPrintStackTrace(e, this.getClass()));
        }
        return "";
    }

    private PsdTxtFormatter getPsdTxtFormatter() {
        if (psdTxtFormatter == null) {
            psdTxtFormatter = new PsdTxtFormatter();
        }
        return psdTxtFormatter;
    }


    /**
     * A writer counts as open only if it exists and has not been closed; writing and closing both
     * require this.
     */
    private void checkOpenFile() {
        if (psdTxtFileWriter == null || psdTxtFileWriter.isClosed()) {
            throw new IllegalArgumentException("TXTMAKEROW: текстовый файл не открыт");
        }
    }

    /**
     * Parameters are the file name, the target variable and the code page. The whole file is
     * wrapped in brackets, so a file holding 1,2 gives "[1,2]". An empty name or a missing file
     * sets "[]" and still returns "0".
     */
    private String doTxtFileLoadAll(List<String> pars) {
        String fileName = getCrossPlatformFileName(pars.get(0));
        String varName = pars.get(1);
        String codePage = pars.get(2);
        File file = new File(fileName);
        if (fileName.isEmpty() || !file.exists()) {
            this.zSetVar(varName, "[]");
            return "0";
        } else {
            // Both charsets use one byte per character, so the byte length plus some spare room
            // fits the text and both brackets.
            StringBuilder sb = new StringBuilder((int) file.length() + 100);

            sb.append("[");
            try (InputStream inputStream = new FileInputStream(file);
                 InputStreamReader r = new InputStreamReader(inputStream, codePage.equals("DOS") ? SysUtils.csDos866 : SysUtils.csWindows1251))
            {
                int len;
                char[] cbuf = new char[8192];
                while ((len = r.read(cbuf)) != -1) {
                    sb.append(cbuf, 0, len);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Ошибка чтения файла: " + fileName, e);
            }
            sb.append("]");

            this.zSetVar(varName, sb.toString());
        }

        return "0";
    }

    /**
     * Parameters are the file name, app code, mask, code page and row count. A missing file sets
     * the error variable, but the function still returns "0".
     */
    private String doTxtFileLoad(List<String> pars) {
        String filename = getCrossPlatformFileName(pars.get(0));
        String appCode = pars.get(1);
        String mask = pars.get(2);
        String codepage = pars.get(3);
        int rowCount = Integer.parseInt(pars.get(4));

        File file = new File(filename);
        if (filename.isEmpty() || !file.exists()) {
            zSetVar(MainLogic.getERROR(), "Файл не найден: " + file.getAbsolutePath());
        } else {
            try(InputStream inputStream = new FileInputStream(file);
                 Reader reader = new InputStreamReader(inputStream, codepage.equals("DOS") ? SysUtils.csDos866 : SysUtils.csWindows1251)
            ) {
                try (BufferedReader r = new BufferedReader(reader)) {
                    String s;
                    String strCode;
                    int i = 0;
                    // With a non-negative count, each line is stored whole in column "text" under
                    // the row code String.format(mask, i). For example, mask "%04d" with count 3
                    // gives rows 0000, 0001 and 0002, then stops.
                    if (rowCount >= 0) {
                        // rowCount == 0 means no limit on the number of lines
                        while ((rowCount == 0 || i < rowCount) && (s = r.readLine()) != null) {
                            strCode = String.format(mask, i);
                            zLoadBuf(appCode, strCode, "text", "$empty$", s);
                            i++;
                        }
                    } else {
                        // With a negative count, the mask is a literal separator, not a regex, and
                        // each line is split into fields.
                        Pattern sp = Pattern.compile(mask, Pattern.LITERAL);
                        while ((s = r.readLine()) != null) {
                            String[] vals = sp.split(s);
                            for (int j = 0; j < vals.length; j++) {
                                // Empty fields are skipped, but j still counts them, so the later
                                // fields keep their positions.
                                if (vals[j].isEmpty())
                                    continue;

                                strCode = rowCount == -1 ? String.format("%06d%06d", i, j) : String.format("%06d", i);
                                String colCode = rowCount == -1 ? "c0" : String.format("c%d", j + 1);
                                zLoadBuf(appCode, strCode, colCode, "$empty$", vals[j]);
                            }
                            i++;
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Ошибка чтения файла: " + filename, e);
            }
        }

        return "0";
    }

    /**
     * A writer left open is closed with a warning, and any close error is ignored.
     */
    private String txtFileOpen(List<String> pars) {
        if (psdTxtFileWriter != null && !psdTxtFileWriter.isClosed()) {
            try {
                log.warn("Почему-то файл не закрыт: '{}'", psdTxtFileWriter.getFile().getPath());
                psdTxtFileWriter.close();
            } catch (IOException ignored) {
            }
        }

        // A name is taken only when there is exactly one parameter. An empty name or "0" selects
        // p_win.txt in the temp path. An existing file is truncated.
        String filename = pars.size() == 1 ? getCrossPlatformFileName(pars.get(0)) : "";
        File file;
        if (filename.isEmpty() || filename.equals("0")) {
            file = new File(getTempPath(), "p_win.txt");
        } else {
            file = new File(filename);
        }

        try {
            psdTxtFileWriter = new PsdTxtFileWriter(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Ошибка создания текстового файла \"" + file.getAbsolutePath() + "\"", e);
        }

        SetTxtFileFlag(file.getPath());

        return "0";
    }

    /**
     * Writes the first parameter as one row through writeLn.
     */
    private String txtMakeRow(List<String> pars) {
        checkOpenFile();
        try {
            psdTxtFileWriter.writeLn(pars.get(0));
        } catch (IOException e) {
            throw new IllegalArgumentException("Ошибка записи в файл \"" + psdTxtFileWriter.getFile().getAbsolutePath() + "\"", e);
        }

        return "0";
    }

    /**
     * The optional first parameter names a copy target. The written file stays where it is, and
     * the copy replaces any existing target.
     */
    private String txtFileClose(List<String> pars) {
        checkOpenFile();
        File file = psdTxtFileWriter.getFile();
        try {
            psdTxtFileWriter.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Ошибка закрытия файла: " + file.getAbsolutePath(), e);
        }

        if (pars != null && pars.size() != 0) {
            String newFilename = getCrossPlatformFileName(pars.get(0));
            if (!newFilename.isEmpty()) {
                File newFile = new File(newFilename);
                // File.equals compares path names, not resolved locations, so two spellings of the
                // same place still lead to a copy.
                if (!file.equals(newFile)) {
                    try {
                        Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Ошибка копирования файла \"" + file.getAbsolutePath()
                                + "\" в \"" + newFile.getAbsolutePath(), e);
                    }
                }
            }
        }

        return "0";
    }

    /**
     * Reads the row flag and the code page once, when the writer is built, so later changes to
     * those variables do not affect a file that is already open.
     */
    private class PsdTxtFileWriter implements Closeable {

        private final File file;
        private final BufferedWriter writer;
        private boolean closed = false;
        private final boolean txtMakeRowFlag;

        PsdTxtFileWriter(File file) throws IOException {
            this.file = file;

            txtMakeRowFlag = zGetVar("$TxtMakeRowFlag$", "").equals("1");
            String codepage = zGetVar("$codepage$", "cp1251");
            // Only "DOS" selects 866; the default "cp1251" and every other value give
            // Windows-1251.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), codepage.equals("DOS") ? SysUtils.csDos866 : SysUtils.csWindows1251));
        }

        File getFile() {
            return file;
        }

        boolean isClosed() {
            return closed;
        }

        /**
         * The flag is set only after writer.close succeeds, so if closing throws, isClosed stays
         * false.
         */
        @Override
        public void close() throws IOException {
            writer.close();
            closed = true;
        }

        /**
         * When $TxtMakeRowFlag$ is "1", text is written exactly as given. Otherwise a line
         * separator is added unless the text already ends with '\n': "abc" gets one, "abc\n" does
         * not, and "" becomes an empty line.
         */
        void writeLn(String str) throws IOException {
            writer.write(str);
            if (!txtMakeRowFlag) {
                if (!(str.length() != 0 && str.charAt(str.length() - 1) == '\n')) {
                    writer.newLine();
                }
            }
        }
    }

    /**
     * Only stores the first parameter in $TXTOutFile$; no file is opened or checked.
     */
    private String txtFileShow(List<String> pars) {
        zSetVar("$TXTOutFile$", pars.get(0));
        return "0";
    }

}
