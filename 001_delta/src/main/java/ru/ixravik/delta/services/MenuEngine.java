/*
 * Resolves, for a report form code and a date, the set of application codes and form names that
 * apply, and returns them as a CodeData. It reads the forms menu through an XSLT transform into a
 * tree of ReportForms. It walks that tree recursively to collect the applications valid on the
 * date. For each application it picks the newest dated .elo file and pulls its codes through a
 * second transform. Both transforms are created lazily by getReportForms, so parseEloFile may only
 * run after getReportForms has been called, which getApp ensures.
 */
package ru.ixravik.delta.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SimpleDateFormat;
import ru.ixravik.delta.base.TemporaryProperty;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.psd.db.model.ReportForms;

class MenuEngine {
    private static final Logger log = LoggerFactory.getLogger(MenuEngine.class);

    /**
     * Created together on the first getReportForms call and shared by all callers; they are used
     * only inside static synchronized methods.
     */
    private static XSLTransform xslTransformMenu;
    private static XSLTransform xslTransformElo;

    /**
     * Result of getApp; both arrays are sorted when the object is built.
     */
    static class CodeData{
        private final String[] app;
        private final String[] form;

        private CodeData(Collection<String> appValue, Collection<String> subNameValue) {
            this.app = toArray(appValue);
            this.form = toArray(subNameValue);
        }

        private static String[] toArray(Collection<String> value) {
            String[] result = value.toArray(new String[value.size()]);
            Arrays.sort(result);
            return result;
        }

        String[] getApp() {
            return app;
        }

        String[] getForm() {
            return form;
        }
    }
    /**
     * The date must match the yyyy-MM-dd pattern, or the parse exception propagates. Throws when
     * no application matches the code on that date.
     */
    static CodeData getApp(String group, String code, String date) throws Exception {
        List<ReportForms> forms = getReportForms();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = dateFormat.parse(date);

        List<String> listApp = new ArrayList<>();
        List<String> listSubName = new ArrayList<>();
        getApp(forms, code, dt, dateFormat, listApp, listSubName, /*findName=*/true);
        if( listApp.size() > 0 ) {
            DateFormat dateFileFormat = new SimpleDateFormat("ddMMyyyy");
            Set<String> result = new HashSet<>();
            for(String app : listApp) {
                Date foundDate = null;
                String foundFileName = null;
                // Offset of the eight date digits in a name such as app$ddMMyyyy.elo, skipping the
                // app prefix and the dollar sign. For app "f101", pos is 5, so substring(5, 13) is
                // the date.
                final int pos = app.length() + 1;
                // Filled only so the debug log can list every candidate file.
                List<String> fileNameList = log.isDebugEnabled() ? new ArrayList<>() :null;
                for (String fileName : Config.getFormsListPath().list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.matches(app + "\\$(\\d){8}\\.elo");
                    }
                })) {
                    if( fileNameList != null ){  fileNameList.add( fileName); }
                    Date dateFile = dateFileFormat.parse(fileName.substring(pos,pos+8));
                    // Keeps the latest file dated on or before the requested date. For a request
                    // of 2020-05-15 with files dated 01012020 and 01062020, the first is picked
                    // because the second is after the date. With equal dates the file listed later
                    // wins because of >=.
                    if (   dt.compareTo(dateFile) >= 0
                            && (foundDate == null || dateFile.compareTo(foundDate) >= 0))
                    {
                        foundDate = dateFile;
                        foundFileName = fileName;
                    }
                }

                if (foundFileName != null) {
                    if( fileNameList != null ) {
                        Collections.sort(fileNameList, (fileName1, fileName2) -> {
                            try {
                                return dateFileFormat.parse(fileName1.substring(pos,pos+8)).compareTo(dateFileFormat.parse(fileName2.substring(pos,pos+8)));
                            } catch (ParseException e) { return 0; }} );
                        log.debug("Используется файл {} ({})", foundFileName, String.join(",", fileNameList));
                    }
                    // Codes from the chosen file go into a set, so duplicates across applications
                    // collapse; the literal $attrib$2 entry is left out.
                    for (String value : parseEloFile(foundFileName)) {
                        if( !"$attrib$2".equals(value) ) {
                            result.add(value);
                        }
                    }
                }
                else if(log.isDebugEnabled()) {
                    log.debug("Не найден elo-файл приложения '{}' формы '{}' за '{}'", app, code, date);
                }
            }
            // The form's own code and the group are added even when no .elo file was found, so the
            // returned app array always holds at least the code.
            if( result.size() == 0) { log.warn("Не найдены elo-файлы для формы '{}' за '{}'", code, date); }
            result.add(code);
            listSubName.add(group);
            if(log.isDebugEnabled()) { log.debug("form(s): {}", String.join(", ",CodeData.toArray(listSubName))); }
            return new CodeData(result, listSubName);
        }
        else {
            throw new Exception(String.format("Отсутствуют приложения для формы '%s' за '%s'", code, date));
        }
    }

    /**
     * Depth-first walk. With findName true, entries match on meta.name; below a matched non-form
     * entry, the search switches to meta.ongroup. Non-matching folders are searched with the mode
     * unchanged. Start and end dates are inclusive, and a null bound is open.
     */
    private static void getApp(List<ReportForms> forms, String code, Date date, DateFormat dateFormat,
                               List<String> listApp, List<String> subName, boolean findName) throws ParseException {
        for (ReportForms o : forms) {
            if (code.equals(findName ? o.meta.name : o.meta.ongroup)) {
                if ((o.meta.enddate == null || date.compareTo(dateFormat.parse(o.meta.enddate)) <= 0)
                        && (o.meta.startdate == null || date.compareTo(dateFormat.parse(o.meta.startdate)) >= 0))
                {
                    // A form adds its own lowercased name; any other matched entry contributes the
                    // matching entries beneath it instead.
                    if ("form".equals(o.type)) {
                        listApp.add(o.meta.name.toLowerCase());
                    } else {
                        getApp(o.content, code, date, dateFormat, listApp, subName, /*findName=*/false);
                    }

                    String subname = o.meta.subname;
                    if (subname != null && subname.length() > 0) {
                        // A subname such as A$B adds a and b to the applications and A and B, with
                        // case kept, to the form names.
                        String[] values = subname.split("\\$");
                        if (values != null && values.length > 0) {
                            for (String value : values) {
                                listApp.add(value.toLowerCase());
                                subName.add(value);
                            }
                        } else {
                            log.warn("Неподдерживаемый формат: code={} subname={}", code, subname);
                        }
                    }
                }
            }
            else if( "folder".equals(o.type) ){
                    getApp(o.content, code, date, dateFormat, listApp, subName,  findName);
            }
        }
    }

    /**
     * Rereads and retransforms the menu file on every call; only the transformers are cached.
     */
    private static synchronized List<ReportForms> getReportForms() throws Exception {
        if (xslTransformMenu == null) {
            xslTransformMenu = new XSLTransform("xsl/menu-json.xsl");
            xslTransformElo = new XSLTransform("xsl/getcodes.xsl");
        }
        File fileMenu = new File(Config.getFormsListPath(), "menu.delta");
        // menu.delta is preferred and plain menu is the fallback; if neither is an existing
        // regular file, the call fails.
        if (!fileMenu.exists() || !fileMenu.isFile()) {
            fileMenu = new File(Config.getFormsListPath(), "menu");
            if (!fileMenu.exists() || !fileMenu.isFile()) {
                throw new Exception("Файл меню не найден");
            }
        }

        // user.dir is given the forms directory as its value during the transform, through a
        // TemporaryProperty that is closed when the try block ends.
        try (TemporaryProperty property = new TemporaryProperty("user.dir", Config.getFormsListPath().toString())) {
            return xslTransformMenu.get(fileMenu, new TypeToken<List<ReportForms>>(){}.getType(),
                      new Function<JsonObject, JsonElement>() {
                          @Override
                          public JsonElement apply(JsonObject jsonObj) {
                              return jsonObj.getAsJsonArray("forms");
                          }});
        }
    }

    /**
     * Needs xslTransformElo, created by an earlier getReportForms call. The codes array of the
     * transform's JSON output becomes the returned strings.
     */
    private static synchronized String[] parseEloFile(String fileName) throws Exception {
        File fileElo = new File(Config.getFormsListPath(), fileName);
        if (!fileElo.exists() || !fileElo.isFile()) {
            throw new Exception("Не найден шаблон ввода формы: " + fileElo.getPath());
        }

        return xslTransformElo.get(fileElo, String[].class,
        new Function<JsonObject, JsonElement>() {
            @Override
            public JsonElement apply(JsonObject jsonObj) {
                return jsonObj.getAsJsonArray("codes");
            }});
    }
}
