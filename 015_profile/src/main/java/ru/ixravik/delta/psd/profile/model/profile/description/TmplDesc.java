/*
 * Holds four file-name template parameters, xml, print, delta and control, as a group; both
 * constructors set the same title.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Data;

@Data
public class TmplDesc extends GroupBase {

    private StringParam xml;
    private StringParam print;
    private StringParam delta;
    private StringParam control;

    public TmplDesc() {
        title = "Шаблоны имен выходных файлов";
    }

    /**
     * Arguments are stored as references, with no null checks.
     */
    public TmplDesc(StringParam xml, StringParam print, StringParam delta, StringParam control) {
        title = "Шаблоны имен выходных файлов";
        this.xml = xml;
        this.print = print;
        this.delta = delta;
        this.control = control;
    }
}
