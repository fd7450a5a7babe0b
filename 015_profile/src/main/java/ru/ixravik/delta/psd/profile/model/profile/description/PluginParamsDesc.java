/*
 * Bundles the path, file-name template, database and bank groups under one titled description and
 * renders itself as JSON in toString through a shared Jackson mapper.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

@Data
@JsonPropertyOrder({"title", "nodeType", "pathPars", "tmplPars", "email","dbPars", "banks"})
public class PluginParamsDesc extends GroupBase {

    private PathParams pathPars;
    // Written under the JSON key filesTemplates rather than the field name.
    @JsonProperty("filesTemplates")
    private TmplDesc tmplPars;
    private DbParams dbPars;
    private Banks banks;

    // Shared by every instance; a configured ObjectMapper can serialize from several threads.
    static ObjectMapper mapper = new ObjectMapper();

    @Override
    public String toString() {
        // A serialization failure prints the stack trace and yields an empty string instead of
        // throwing.
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public PluginParamsDesc() {
        super();
        this.title = "Параметры расширения ОКО";
    }

    // Groups are stored as given, and a null group is written as JSON null by a default mapper.
    public PluginParamsDesc(PathParams pathPars, TmplDesc pattern, DbParams db, Banks banks) {
        super();
        this.title = "Параметры расширения ОКО";
        this.pathPars = pathPars;
        this.tmplPars = pattern;
        this.dbPars = db;
        this.banks = banks;
    }

}
