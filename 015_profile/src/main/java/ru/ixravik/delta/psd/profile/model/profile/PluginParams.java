/*
 * Holds a plugin's configuration (form, reference-data, load, upload and file paths, a Tmpl,
 * database parameters and a list of banks), bound from XML by field and from JSON with unknown
 * properties ignored. mappingToNotNull normalizes an instance, or a fresh one for null input. It
 * turns null paths into empty strings and passes Tmpl, DatabaseParams and each Bank through their
 * own mappingToNotNull. toString uses the shared static mapper and swaps the database password out
 * only while it writes.
 */
package ru.ixravik.delta.psd.profile.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "plugin-params")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginParams {

    @XmlElement(name = "path-forms")
    String pathForms;
    @XmlElement(name = "path-nsi")
    String pathNsi;
    String pathDataLoad;
    String pathDataUpload;
    String pathFile;
    Tmpl tmpl;
    @XmlElement(name = "db-psd-params")
    DatabaseParams dbPsdParams;
    @XmlElementWrapper(name = "banks")
    @XmlElement(name = "bank")
    List<Bank> banks;

    static ObjectMapper mapper = new ObjectMapper();

    // Serializes to JSON with the database password masked, restoring it afterwards
    @Override
    public String toString(){
        // Saved so the finally block can put back the real value; null when there are no database
        // parameters.
        String pwd = dbPsdParams != null ? dbPsdParams.getPassword() : null;
        if (dbPsdParams != null) dbPsdParams.setPassword("<masked>");
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On a serialization error, callers get null rather than an exception.
            return null;
        } finally {
            // Runs after both the return and the error path, so the object keeps its real
            // password.
            if (dbPsdParams != null) dbPsdParams.setPassword(pwd);
        }
    }

    /**
     * Mutates and returns the given object; a null argument yields a new, fully filled instance.
     */
    public static PluginParams mappingToNotNull(PluginParams params){
        if(params == null){
            params = new PluginParams();
        }
        if(params.getPathForms()==null) params.setPathForms("");
        if(params.getPathNsi()==null) params.setPathNsi("");
        if(params.getPathDataLoad() ==null) params.setPathDataLoad("");
        if(params.getPathDataUpload() ==null) params.setPathDataUpload("");
        if(params.getPathFile()==null) params.setPathFile("");
        params.setTmpl(Tmpl.mappingToNotNull(params.getTmpl()));
        params.setDbPsdParams(DatabaseParams.mappingToNotNull(params.getDbPsdParams()));
        // Guarantees a list, so the loop below can index banks; with no banks, it ends as an empty
        // ArrayList.
        if(params.getBanks()==null){
            List<Bank> bankList = new ArrayList<>();
            params.setBanks(bankList);
        }
        // Replaces each entry in place with Bank.mappingToNotNull's result, so the list must
        // support set.
        for(int i=0;i<params.getBanks().size();i++){
            params.getBanks().set(i, Bank.mappingToNotNull(params.getBanks().get(i)));
        }
        return params;
    }
}
