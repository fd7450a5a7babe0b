/*
 * Root of the plugin-params XML document. It holds two paths, database parameters and a wrapped
 * list of Bank entries.
 */
package ru.ixravik.delta.psd.shellapi.model.profile.plugin;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.psd.profile.model.profile.DatabaseParams;

@XmlRootElement(name = "plugin-params")
@XmlAccessorType(XmlAccessType.FIELD)
@AllArgsConstructor
@NoArgsConstructor
@Data
@EqualsAndHashCode
@ToString
public class PluginParams {

    @XmlElement(name = "path-forms")
    String pathForms;

    @XmlElement(name = "path-nsi")
    String pathNsi;

    @XmlElement(name = "db-psd-params")
    DatabaseParams dbPsdParams;

    /**
     * The list maps as a banks element wrapping repeated bank children; without the wrapper, each
     * bank would sit directly under the root.
     */
    @XmlElementWrapper(name = "banks")
    @XmlElement(name = "bank")
    List<Bank> banks;

}
