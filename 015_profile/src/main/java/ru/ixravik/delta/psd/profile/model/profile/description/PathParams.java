package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Data;

/**
 * Group of directory paths; the title set in each constructor is the group's caption.
 */
@Data
public class PathParams extends GroupBase {
    private StringParam pathForms; // путь к каталогу с файлами форматов
    private StringParam pathNsi; // путь к каталогу НСИ
    private StringParam pathDataLoad;// путь к каталогу с файлами архивов загрузки
    private StringParam pathDataUpload;// путь к каталогу с файлами архивов выгрузки
    private StringParam pathFile; // путь к каталогу с файлами

    /**
     * No-arg form for bean-style creation; it must set the caption too, or the title stays unset.
     */
    public PathParams() {
        title = "Пути к каталогам";
    }

    /**
     * Keep this caption the same as in the no-arg constructor.
     */
    public PathParams(StringParam pathForms, StringParam pathNsi, StringParam pathDataLoad, StringParam pathDataUpload, StringParam pathFile) {
        title = "Пути к каталогам";
        this.pathForms = pathForms;
        this.pathNsi = pathNsi;
        this.pathDataLoad = pathDataLoad;
        this.pathDataUpload = pathDataUpload;
        this.pathFile = pathFile;
    }
}
