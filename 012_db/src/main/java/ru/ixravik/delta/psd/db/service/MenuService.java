/*
 * Turns a menu XML file into JSON by applying the classpath stylesheet xsl/menu-json.xsl, reading
 * menu.delta from the configured forms folder or, if it is absent, a file named menu from the
 * default forms folder. For the reduced menu, the JSON "forms" array is read into ReportForms
 * trees, and each eligible node gets a comma-joined path plus begin and end dates. Those dates
 * come from the node itself or its nearest ancestor, or, for the begin date only, from a database
 * query. The lookup methods parse that reduced JSON array and walk nodes down to the fifth nesting
 * level. They either return one field value for a matching code or collect the values of forms
 * grouped under a code, filtered by a report date. Each menu build re-reads the file and the
 * stylesheet, so callers doing several lookups can pass one menu string to the overloads that
 * accept it.
 */
package ru.ixravik.delta.psd.db.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.model.ReportForms;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;

@Service
public class MenuService {

    private static final Logger log = LoggerFactory.getLogger(MenuService.class);

    /**
     * Used only to open the stylesheet as a classpath resource.
     */
    @Autowired
    private ApplicationContext app;

    /**
     * Supplies the primary and default forms folders; the primary one is also written into the
     * user.dir system property during the transform.
     */
    @Autowired
    private ConfigService configService;

    /**
     * Backs getFormOkud, which fillFormOkud calls once per visited node.
     */
    @Autowired
    private EloOkudRepository eloOkudRepository;

    /**
     * Queried for a form's minimum begin date when neither the node nor any ancestor has a start
     * date.
     */
    @Autowired
    private LdvFinApplRepository ldvFinApplRepository;

    /**
     * Node type values compared with each node's type; the lookup methods compare with the same
     * literals written inline.
     */
    private static final String FOLDER = "folder";
    private static final String FORM = "form";

    /**
     * Returns the stylesheet's raw output when fullMenu is true, and otherwise a JSON array of the
     * top-level forms enriched by fillPathBdateEdate. The two results differ in shape: the full
     * one is a JSON object holding the forms under a "forms" key, while the reduced one is a bare
     * array. The bare array is the shape getFieldValueFromMenu and getCodeListFromMenu parse.
     */
    public String getMenuFileXml(boolean fullMenu) throws MenuFileException, MenuFileNotFoundException, MenuTransformException {
        // The primary menu must be a regular file; a directory with that name counts as missing
        // and triggers the fallback.
        File fileMenu = Paths.get(configService.getPathFormslist(), "menu.delta").toFile();
        if (!fileMenu.exists() || !fileMenu.isFile()) {
            // The fallback file is named plain menu, without the .delta extension, and is looked
            // up in the default forms folder.
            File defaultFileMenu = Paths.get(configService.getDefaultPathFormslist(), "menu").toFile();
            if (!defaultFileMenu.exists() || !defaultFileMenu.isFile()) {
                // Thrown only when both locations fail; the message names the primary path, not
                // the default one.
                throw new MenuFileNotFoundException("Файл метаданных меню не найден '" + fileMenu.getPath() + "'");
            }
            fileMenu = defaultFileMenu;
        }

        // The source only records the chosen file; it is read during transform, so read errors
        // surface inside the try block below.
        Source xml = new StreamSource(fileMenu);

        String menu;

        // The stylesheet is opened and compiled anew on each call; try-with-resources closes its
        // stream once the transform is done or has failed.
        try (InputStream xslStream = app.getResource("classpath:xsl/menu-json.xsl").getInputStream()) {
            TransformerFactory factory = TransformerFactory.newInstance();

            Transformer transformer = factory.newTransformer(new StreamSource(xslStream));

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Changes a JVM-wide system property that every thread sees, and the new value stays
            // in place after the method returns.
            System.setProperty("user.dir", configService.getPathFormslist());
            transformer.transform(xml, new StreamResult(out));
            // Decodes the buffered bytes as UTF-8, so the stylesheet's output encoding has to be
            // UTF-8 for non-ASCII names to come through intact.
            menu = out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Any failure in the block, including a missing stylesheet resource or malformed menu
            // XML, surfaces as MenuTransformException carrying only the original message.
            throw new MenuTransformException(e.getMessage());
        }

        if (!fullMenu) {
            long l = System.currentTimeMillis();
            Gson gson = new Gson();
            JsonObject fmenuObject = gson.fromJson(menu, JsonObject.class);
            ReportForms[] forms = gson.fromJson(fmenuObject.getAsJsonArray("forms"), ReportForms[].class);
            // Serializing only the enriched array drops every other top-level key of the
            // stylesheet output and changes the result from an object to an array.
            menu = gson.toJson(fillPathBdateEdate(forms));
            l = System.currentTimeMillis() - l;
        }

        return menu;
    }


    /**
     * Shortcut for the untouched stylesheet output, with no paths, dates or database lookups
     * added.
     */
    public String getFullMenu() throws MenuFileException, MenuFileNotFoundException, MenuTransformException {
        return getMenuFileXml(true);
    }

    /**
     * Mutates the given nodes in place and returns the same array, not a copy, so the caller's
     * array already holds the result. Only nodes of type form, or folders whose meta group is
     * "yes", get path, bdate and edate. Other folders are still walked and still lend their name
     * to descendants' paths and their raw start and end dates to inheritance. Every visited node
     * needs a non-null type and meta.
     */
    public ReportForms[] fillPathBdateEdate(ReportForms[] inForms) {

        ReportForms[] forms = inForms;

        for (ReportForms form : forms) {
            // Eligibility test: a form, or a folder flagged group "yes"; a folder with a null or
            // different group value only passes its children through.
            if (form.getType().equals(FORM) || (form.getType().equals(FOLDER) && form.getMeta().getGroup() != null && form.getMeta().getGroup().equals("yes"))) {
                form.getMeta().setPath(form.getMeta().getName());

                if (form.getMeta().getStartdate() != null) {
                    form.getMeta().setBdate(form.getMeta().getStartdate());
                } else {
                    // Top-level node without its own start date: the earliest begin date stored
                    // for its name is fetched and formatted as yyyy-MM-dd, costing one query per
                    // such node.
                    form.getMeta().setBdate(DateUtil.fromDate(ldvFinApplRepository.getMinBDateByCode(form.getMeta().getName()), "yyyy-MM-dd"));
                }

                if (form.getMeta().getEnddate() != null) {
                    form.getMeta().setEdate(form.getMeta().getEnddate());
                } else {
                    // Explicitly resets edate so that a value already present in the input JSON
                    // does not survive; a null edate means there is no end bound.
                    form.getMeta().setEdate(null);
                }
            }

            // A null content marks a leaf; an empty list simply skips the loop.
            if (form.getContent() != null)
                for (ReportForms form2 : form.getContent()) {
                    if (form2.getType().equals(FORM) || (form2.getType().equals(FOLDER) && form2.getMeta().getGroup() != null && form2.getMeta().getGroup().equals("yes"))) {
                        // Example: a top-level folder "F1" holding a form "R7" gives the form the
                        // path "F1,R7", whether or not F1 itself was eligible.
                        form2.getMeta().setPath(form.getMeta().getName() + "," + form2.getMeta().getName());

                        if (form2.getMeta().getStartdate() != null) {
                            form2.getMeta().setBdate(form2.getMeta().getStartdate());
                        } else if (form.getMeta().getStartdate() != null) {
                            form2.getMeta().setBdate(form.getMeta().getStartdate());
                        } else {
                            // Reached only when neither the node nor its parent has a start date;
                            // the query uses the node's own name, not its path.
                            form2.getMeta().setBdate(DateUtil.fromDate(ldvFinApplRepository.getMinBDateByCode(form2.getMeta().getName()), "yyyy-MM-dd"));
                        }

                        if (form2.getMeta().getEnddate() != null) {
                            form2.getMeta().setEdate(form2.getMeta().getEnddate());
                        } else if (form.getMeta().getEnddate() != null) {
                            // Example: a parent with enddate "2022-12-31" and a child without one
                            // gives the child edate "2022-12-31"; with neither set, edate becomes
                            // null.
                            form2.getMeta().setEdate(form.getMeta().getEnddate());
                        } else {
                            form2.getMeta().setEdate(null);
                        }
                    }

                    if (form2.getContent() != null) {
                        for (ReportForms form3 : form2.getContent()) {
                            if (form3.getType().equals(FORM) || (form3.getType().equals(FOLDER) && form3.getMeta().getGroup() != null && form3.getMeta().getGroup().equals("yes"))) {
                                // Same pattern one level deeper, joining three names with commas,
                                // for instance "F1,F2,R7".
                                form3.getMeta().setPath(form.getMeta().getName() + "," + form2.getMeta().getName() + "," + form3.getMeta().getName());

                                if (form3.getMeta().getStartdate() != null) {
                                    form3.getMeta().setBdate(form3.getMeta().getStartdate());
                                } else if (form2.getMeta().getStartdate() != null) {
                                    form3.getMeta().setBdate(form2.getMeta().getStartdate());
                                } else if (form.getMeta().getStartdate() != null) {
                                    form3.getMeta().setBdate(form.getMeta().getStartdate());
                                } else {
                                    form3.getMeta().setBdate(DateUtil.fromDate(ldvFinApplRepository.getMinBDateByCode(form3.getMeta().getName()), "yyyy-MM-dd"));
                                }

                                if (form3.getMeta().getEnddate() != null) {
                                    form3.getMeta().setEdate(form3.getMeta().getEnddate());
                                } else if (form2.getMeta().getEnddate() != null) {
                                    form3.getMeta().setEdate(form2.getMeta().getEnddate());
                                } else if (form.getMeta().getEnddate() != null) {
                                    form3.getMeta().setEdate(form.getMeta().getEnddate());
                                } else {
                                    form3.getMeta().setEdate(null);
                                }
                            }
                            // Fourth level; the same pattern repeats with one more ancestor in
                            // each inheritance chain.
                            if (form3.getContent() != null) {
                                for (ReportForms form4 : form3.getContent()) {
                                    if (form4.getType().equals(FORM) || (form4.getType().equals(FOLDER) && form4.getMeta().getGroup() != null && form4.getMeta().getGroup().equals("yes"))) {
                                        form4.getMeta().setPath(form.getMeta().getName() + "," + form2.getMeta().getName() + "," + form3.getMeta().getName() + "," +
                                                form4.getMeta().getName());

                                        if (form4.getMeta().getStartdate() != null) {
                                            form4.getMeta().setBdate(form4.getMeta().getStartdate());
                                        } else if (form3.getMeta().getStartdate() != null) {
                                            form4.getMeta().setBdate(form3.getMeta().getStartdate());
                                        } else if (form2.getMeta().getStartdate() != null) {
                                            form4.getMeta().setBdate(form2.getMeta().getStartdate());
                                        } else if (form.getMeta().getStartdate() != null) {
                                            form4.getMeta().setBdate(form.getMeta().getStartdate());
                                        } else {
                                            form4.getMeta().setBdate(DateUtil.fromDate(ldvFinApplRepository.getMinBDateByCode(form4.getMeta().getName()), "yyyy-MM-dd"));
                                        }

                                        if (form4.getMeta().getEnddate() != null) {
                                            form4.getMeta().setEdate(form4.getMeta().getEnddate());
                                        } else if (form3.getMeta().getEnddate() != null) {
                                            form4.getMeta().setEdate(form3.getMeta().getEnddate());
                                        } else if (form2.getMeta().getEnddate() != null) {
                                            form4.getMeta().setEdate(form2.getMeta().getEnddate());
                                        } else if (form.getMeta().getEnddate() != null) {
                                            form4.getMeta().setEdate(form.getMeta().getEnddate());
                                        } else {
                                            form4.getMeta().setEdate(null);
                                        }
                                    }
                                    if (form4.getContent() != null) {
                                        // Deepest level handled: children of these nodes are not
                                        // visited, so a sixth-level entry receives no path or
                                        // dates.
                                        for (ReportForms form5 : form4.getContent()) {
                                            if (form5.getType().equals(FORM) || (form5.getType().equals(FOLDER) && form5.getMeta().getGroup() != null && form5.getMeta().getGroup().equals("yes"))) {
                                                form5.getMeta().setPath(form.getMeta().getName() + "," + form2.getMeta().getName() + "," + form3.getMeta().getName() + "," +
                                                        form4.getMeta().getName() + "," +
                                                        form5.getMeta().getName());

                                                if (form5.getMeta().getStartdate() != null) {
                                                    form5.getMeta().setBdate(form5.getMeta().getStartdate());
                                                } else if (form4.getMeta().getStartdate() != null) {
                                                    form5.getMeta().setBdate(form4.getMeta().getStartdate());
                                                } else if (form3.getMeta().getStartdate() != null) {
                                                    form5.getMeta().setBdate(form3.getMeta().getStartdate());
                                                } else if (form2.getMeta().getStartdate() != null) {
                                                    form5.getMeta().setBdate(form2.getMeta().getStartdate());
                                                } else if (form.getMeta().getStartdate() != null) {
                                                    // Example: if only the top-level ancestor has
                                                    // startdate "2019-01-01", the four checks closer to
                                                    // the node fail and this branch sets bdate to
                                                    // "2019-01-01".
                                                    form5.getMeta().setBdate(form.getMeta().getStartdate());
                                                } else {
                                                    form5.getMeta().setBdate(DateUtil.fromDate(ldvFinApplRepository.getMinBDateByCode(form5.getMeta().getName()), "yyyy-MM-dd"));
                                                }

                                                if (form5.getMeta().getEnddate() != null) {
                                                    form5.getMeta().setEdate(form5.getMeta().getEnddate());
                                                } else if (form4.getMeta().getEnddate() != null) {
                                                    form5.getMeta().setEdate(form4.getMeta().getEnddate());
                                                } else if (form3.getMeta().getEnddate() != null) {
                                                    form5.getMeta().setEdate(form3.getMeta().getEnddate());
                                                } else if (form2.getMeta().getEnddate() != null) {
                                                    form5.getMeta().setEdate(form2.getMeta().getEnddate());
                                                } else if (form.getMeta().getEnddate() != null) {
                                                    form5.getMeta().setEdate(form.getMeta().getEnddate());
                                                } else {
                                                    form5.getMeta().setEdate(null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }

        return forms;
    }

    /**
     * Sets meta.okud on each node at the first five levels to the repository value for its name,
     * issuing one query per node. Only folders are descended into, so a folder's content must be
     * non-null, and a form's content is ignored. The array is mutated in place and returned. If
     * getFormOkud throws MenuFileException, nodes visited before the failure keep their new okud
     * values.
     */
    public ReportForms[] fillFormOkud(ReportForms[] inForms) throws MenuFileException {

        ReportForms[] forms = inForms;

        for (ReportForms form : forms) {
            form.meta.okud = getFormOkud(form.meta.name);
            // The branch is taken exactly when the type equals folder.
            if (!form.type.equals(FORM) && form.type.equals(FOLDER)) {
                for (ReportForms form2 : form.content) {
                    form2.meta.okud = getFormOkud(form2.meta.name);
                    if (!form2.type.equals(FORM) && form2.type.equals(FOLDER)) {
                        for (ReportForms form3 : form2.content) {
                            form3.meta.okud = getFormOkud(form3.meta.name);
                            if (!form3.type.equals(FORM) && form3.type.equals(FOLDER)) {
                                for (ReportForms form4 : form3.content) {
                                    form4.meta.okud = getFormOkud(form4.meta.name);
                                    if (!form4.type.equals(FORM) && form4.type.equals(FOLDER)) {
                                        for (ReportForms form5 : form4.content) {
                                            form5.meta.okud = getFormOkud(form5.meta.name);
                                            if (form5.type.equals(FORM)) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return forms;
    }


    /**
     * Lookup without a report date, so every matching node qualifies regardless of its bdate and
     * edate.
     */
    public String getFieldValueFromMenu(String code, String fieldName, String fmenu) throws MenuFileException, MenuFileNotFoundException {
        return getFieldValueFromMenu(code, fieldName, fmenu, null);
    }

    /**
     * Walks the parsed menu depth-first in array order and returns the first node that passes
     * three tests. Its name must equal code, its field value must be non-null, and its date range
     * must contain repdate. A matching node that fails the date test does not end the search, so a
     * later node with the same code can still answer. A folder whose own name matches is not
     * descended into, and at the fifth level only forms are matched.
     */
    public String getFieldValueFromMenu(String code, String fieldName, String fmenu, Date repdate) throws MenuFileException, MenuFileNotFoundException {
        Gson gson = new Gson();
        // A null menu string is logged and answered with null; the menu is not loaded in its
        // place.
        if (fmenu == null) {
            log.error("Не удалось получить файл menu.delta");
            return null;
        }

        // fmenu must be a JSON array such as the output of getMenuFileXml(false); the object
        // returned by getFullMenu keeps its forms under a key and does not fit here.
        JsonArray fmenuArray = gson.fromJson(fmenu, JsonArray.class);
        ReportForms[] forms = gson.fromJson(fmenuArray, ReportForms[].class);
        for (ReportForms form : forms) {
            if (form.type.equals("form") && form.meta.name.equals(code)) {
                if (form.getFieldValue(fieldName) != null) {
                    // The range test below keeps the node when bdate <= repdate <= edate, with
                    // both ends inclusive; a null bound is replaced by repdate itself and so
                    // passes. Example: bdate 2021-01-01 with no edate fails for repdate
                    // 2020-06-01, because bdate is after repdate, but passes for repdate
                    // 2021-01-01.
                    Date bDate = DateUtil.toDate(form.getMeta().getBdate());
                    Date eDate = DateUtil.toDate(form.getMeta().getEdate());
                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                    if ((repdate == null)
                            || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                        return form.getFieldValue(fieldName);
                    }
                }
            } else if (form.type.equals("folder") && form.meta.name.equals(code)) {
                // A folder answers the same way as a form when its own name equals code.
                if (form.getFieldValue(fieldName) != null) {
                    Date bDate = DateUtil.toDate(form.getMeta().getBdate());
                    Date eDate = DateUtil.toDate(form.getMeta().getEdate());
                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                    if ((repdate == null)
                            || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                        return form.getFieldValue(fieldName);
                    }
                }
            } else if (form.type.equals("folder")) {
                // Folders not named code are searched one level deeper; the content of a form is
                // not walked.
                for (ReportForms form2 : form.content) {
                    if (form2.type.equals("form") && form2.meta.name.equals(code)) {
                        if (form2.getFieldValue(fieldName) != null) {
                            Date bDate = DateUtil.toDate(form2.getMeta().getBdate());
                            Date eDate = DateUtil.toDate(form2.getMeta().getEdate());
                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                            if ((repdate == null)
                                    || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                return form2.getFieldValue(fieldName);
                            }
                        }
                    } else if (form2.type.equals("folder") && form2.meta.name.equals(code)) {
                        if (form2.getFieldValue(fieldName) != null) {
                            Date bDate = DateUtil.toDate(form2.getMeta().getBdate());
                            Date eDate = DateUtil.toDate(form2.getMeta().getEdate());
                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                            if ((repdate == null)
                                    || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                return form2.getFieldValue(fieldName);
                            }
                        }
                    } else if (form2.type.equals("folder")) {
                        for (ReportForms form3 : form2.content) {
                            if (form3.type.equals("form") && form3.meta.name.equals(code)) {
                                if (form3.getFieldValue(fieldName) != null) {
                                    Date bDate = DateUtil.toDate(form3.getMeta().getBdate());
                                    Date eDate = DateUtil.toDate(form3.getMeta().getEdate());
                                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                    if ((repdate == null)
                                            || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                        return form3.getFieldValue(fieldName);
                                    }
                                }
                            } else if (form3.type.equals("folder") && form3.meta.name.equals(code)) {
                                if (form3.getFieldValue(fieldName) != null) {
                                    Date bDate = DateUtil.toDate(form3.getMeta().getBdate());
                                    Date eDate = DateUtil.toDate(form3.getMeta().getEdate());
                                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                    if ((repdate == null)
                                            || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                        return form3.getFieldValue(fieldName);
                                    }
                                }
                            } else if (form3.type.equals("folder")) {
                                for (ReportForms form4 : form3.content) {
                                    if (form4.type.equals("form") && form4.meta.name.equals(code)) {
                                        if (form4.getFieldValue(fieldName) != null) {
                                            Date bDate = DateUtil.toDate(form4.getMeta().getBdate());
                                            Date eDate = DateUtil.toDate(form4.getMeta().getEdate());
                                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                            if ((repdate == null)
                                                    || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                                return form4.getFieldValue(fieldName);
                                            }
                                        }
                                    } else if (form4.type.equals("folder") && form4.meta.name.equals(code)) {
                                        if (form4.getFieldValue(fieldName) != null) {
                                            Date bDate = DateUtil.toDate(form4.getMeta().getBdate());
                                            Date eDate = DateUtil.toDate(form4.getMeta().getEdate());
                                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                            if ((repdate == null)
                                                    || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                                return form4.getFieldValue(fieldName);
                                            }
                                        }
                                    } else if (form4.type.equals("folder")) {
                                        // Fifth level: only forms are compared, and folders here
                                        // are neither matched nor opened.
                                        for (ReportForms form5 : form4.content) {
                                            if (form5.type.equals("form") && form5.meta.name.equals(code)) {
                                                if (form5.getFieldValue(fieldName) != null) {
                                                    Date bDate = DateUtil.toDate(form5.getMeta().getBdate());
                                                    Date eDate = DateUtil.toDate(form5.getMeta().getEdate());
                                                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                                    if ((repdate == null)
                                                            || (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate))) {
                                                        return form5.getFieldValue(fieldName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Reached when no node qualified, including when nodes matched by name but all failed the
        // date test or had no value for the field.
        log.trace("getFieldValueFromMenu: attribute '{}' is not found", fieldName);
        return null;
    }

    /**
     * Builds the reduced menu on every call, which re-runs the XSL transform and any begin-date
     * queries in fillPathBdateEdate, then searches it.
     */
    public String getFieldValueFromMenu(String code, String fieldName, Date repdate) throws MenuFileException, MenuFileNotFoundException, MenuTransformException {
        String fmenu = getMenuFileXml(false);

        return getFieldValueFromMenu(code, fieldName, fmenu, repdate);
    }

    /**
     * Lets the four-argument version build the menu itself.
     */
    public List<String> getCodeListFromMenu(String code, String fieldName, Date repdate) throws MenuFileException, MenuFileNotFoundException, MenuTransformException {
        return getCodeListFromMenu(code, fieldName, repdate, null);
    }

    /**
     * Collects, in traversal order, the field values of forms whose meta ongroup equals code and
     * whose date range contains repdate. It then appends the codes listed in the subname field of
     * the node named code. Unlike getFieldValueFromMenu, repdate takes part in every comparison
     * with no null shortcut, so it must be non-null whenever a grouped form with a value is found.
     * The list may hold duplicates.
     */
    public List<String> getCodeListFromMenu(String code, String fieldName, Date repdate, String fmenu) throws MenuFileException, MenuFileNotFoundException, MenuTransformException {

        log.debug("getCodeListFromMenu: code '{}' fieldName '{}'", code, fieldName);
        Gson gson = new Gson();

        // Without a passed menu, the reduced one is built here, so a caller-supplied string must
        // have the same array shape.
        if (fmenu == null) {
            fmenu = getMenuFileXml(false);
        }

        if (fmenu == null) {
            log.error("Не удалось получить файл menu.delta");
            // Gives an empty list rather than null, unlike getFieldValueFromMenu.
            return new ArrayList<>();
        }

        JsonArray fmenuArray = gson.fromJson(fmenu, JsonArray.class);
        ReportForms[] forms = gson.fromJson(fmenuArray, ReportForms[].class);

        List<String> codeList = new ArrayList<>();
        for (ReportForms form : forms) {
            // Null entries and entries without a type are skipped here instead of failing; the
            // other walking methods assume both are present.
            if (form == null)
                continue;
            if (form.type == null)
                continue;
            // Matching uses the ongroup attribute, not the name, and only nodes of type form
            // contribute; folders are opened regardless of their own name or group.
            if (form.type.equals(FORM) && form.meta.ongroup != null && form.meta.ongroup.equals(code)) {
                if (form.getFieldValue(fieldName) != null) {
                    // Same inclusive range test as in getFieldValueFromMenu: a missing bdate or
                    // edate counts as an open bound.
                    Date bDate = DateUtil.toDate(form.getMeta().getBdate());
                    Date eDate = DateUtil.toDate(form.getMeta().getEdate());
                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                    if (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate)) {
                        codeList.add(form.getFieldValue(fieldName));
                    }
                }
            } else if (form.type.equals("folder")) {
                // A folder's content must be non-null here, since it is iterated without a check.
                for (ReportForms form2 : form.content) {
                    if (form2 == null)
                        continue;
                    if (form2.type == null)
                        continue;
                    if (form2.type.equals(FORM) && form2.meta.ongroup != null && form2.meta.ongroup.equals(code)) {
                        if (form2.getFieldValue(fieldName) != null) {
                            Date bDate = DateUtil.toDate(form2.getMeta().getBdate());
                            Date eDate = DateUtil.toDate(form2.getMeta().getEdate());
                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                            if (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate)) {
                                codeList.add(form2.getFieldValue(fieldName));
                            }
                        }
                    } else if (form2.type.equals("folder")) {
                        for (ReportForms form3 : form2.content) {
                            if (form3 == null)
                                continue;
                            // From the third level on, the type null test is folded into the
                            // condition, with the same skip as above.
                            if ((form3.type != null) && form3.type.equals(FORM) && form3.meta.ongroup != null && form3.meta.ongroup.equals(code)) {
                                if (form3.getFieldValue(fieldName) != null) {
                                    Date bDate = DateUtil.toDate(form3.getMeta().getBdate());
                                    Date eDate = DateUtil.toDate(form3.getMeta().getEdate());
                                    //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                    if (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate)) {
                                        codeList.add(form3.getFieldValue(fieldName));
                                    }
                                }
                            } else if ((form3.type != null) && form3.type.equals("folder")) {
                                for (ReportForms form4 : form3.content) {
                                    if (form4 == null)
                                        continue;
                                    if ((form4.type != null) && form4.type.equals(FORM) && form4.meta.ongroup != null && form4.meta.ongroup.equals(code)) {
                                        if (form4.getFieldValue(fieldName) != null) {
                                            Date bDate = DateUtil.toDate(form4.getMeta().getBdate());
                                            Date eDate = DateUtil.toDate(form4.getMeta().getEdate());
                                            //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                            if (!(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate)) {
                                                codeList.add(form4.getFieldValue(fieldName));
                                            }
                                        }
                                    } else if ((form4.type != null) && form4.type.equals("folder")) {
                                        for (ReportForms form5 : form4.content) {
                                            if (form5 == null)
                                                continue;
                                            if ((form5.type != null) && form5.type.equals(FORM) && form5.meta.ongroup != null && form5.meta.ongroup.equals(code)) {
                                                // At this level the field-value test moves into the
                                                // date condition, with the same result.
                                                Date bDate = DateUtil.toDate(form5.getMeta().getBdate());
                                                Date eDate = DateUtil.toDate(form5.getMeta().getEdate());
                                                //Если указана дата отчета и она не попадает в интервал актуальности, то мы должны посмотреть другие справочники menu.delta
                                                if (form5.getFieldValue(fieldName) != null && !(bDate != null ? bDate : repdate).after(repdate) && !(eDate != null ? eDate : repdate).before(repdate)) {
                                                    codeList.add(form5.getFieldValue(fieldName));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // помещаем связанные коды
        String subname = getFieldValueFromMenu(code, "subname", fmenu);
        // The related codes come from the subname field of the node named code, looked up without
        // a report date. Example: "A$$B$" splits into A, an empty string and B, because split
        // drops trailing empties. Removing empty strings then leaves A and B, which are appended
        // after the grouped values.
        if (subname != null) {
            List<String> relatedFormCodeList = new ArrayList<>(Arrays.asList(subname.split("\\$")));
            // removeAll drops every occurrence of an empty string or null, not just the first one.
            relatedFormCodeList.removeAll(Arrays.asList("", null));
            codeList.addAll(relatedFormCodeList);
            log.trace("getCodeListFromMenu: relatedFormCodeList '{}'", relatedFormCodeList);
        }
        return codeList;
    }

    /**
     * Maps a reporting code to its OKUD code through the repository. Spring's result-size
     * exception is logged at debug level and replaced by a MenuFileException naming the code; the
     * original exception is not attached as its cause.
     */
    public String getFormOkud(String code) throws MenuFileException {

        try {
            return eloOkudRepository.getFormOkud(code);
        } catch (IncorrectResultSizeDataAccessException e) {
            log.debug("getFormOkud: errMessage {}", e.getMessage());
            throw new MenuFileException(String.format("В справочнике ELO_OKUD для кода отчетности %s несколько разных кодов ОКУД", code));
        }
    }
}
