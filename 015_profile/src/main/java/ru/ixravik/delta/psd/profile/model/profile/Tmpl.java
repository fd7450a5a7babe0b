/*
 * Holds four template strings (xml, print, delta, control), bound to XML by field and copyable
 * through toBuilder.
 */
package ru.ixravik.delta.psd.profile.model.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder=true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Tmpl {
    private String xml;
    private String print;
    private String delta;
    private String control;

    /**
     * Fills each null field with "" on the given object, or builds an all-empty Tmpl for null
     * input, so callers need no null checks.
     */
    public static Tmpl mappingToNotNull(Tmpl tmpl){
        if(tmpl==null) return new Tmpl("","","","");
        if(tmpl.getXml()==null) tmpl.setXml("");
        if(tmpl.getPrint()==null) tmpl.setPrint("");
        if(tmpl.getDelta()==null) tmpl.setDelta("");
        if(tmpl.getControl()==null) tmpl.setControl("");
        return tmpl;
    }
}
