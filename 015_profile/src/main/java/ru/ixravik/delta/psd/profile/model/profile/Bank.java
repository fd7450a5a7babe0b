/*
 * Holds a bank's requisites for XML binding through field access, with Lombok generating the
 * builder, both constructors, accessors and equality. Three numeric fields pass through
 * IntegerAdapter, and hyphenated element names are set for the camel-case fields. mappingToNotNull
 * prepares an instance for use by replacing null text fields with empty strings and passing each
 * of the three employees through Employee.mappingToNotNull.
 */
package ru.ixravik.delta.psd.profile.model.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.delta.psd.profile.util.IntegerAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class Bank{

    private String fname;

    private String ename;

    /**
     * Serialized as the "bnk-pzn" element and converted by IntegerAdapter, like bik and linkBik.
     */
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    @XmlElement(name = "bnk-pzn")
    private Integer bnkPzn;

    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer bik;

    @XmlJavaTypeAdapter(IntegerAdapter.class)
    @XmlElement(name = "link-bik")
    private Integer linkBik;

    /**
     * Kept as text, unlike bik and linkBik, and so included in the null-to-empty replacement.
     */
    @XmlElement(name = "real-bik")
    private String realBik;

    private String regnom;

    private String inn;

    private String addr;

    private String okato;

    private String okpo;

    private String tu;

    private String ogrn;

    private Employee chief;

    private Employee accountant;

    private Employee control;

    /**
     * When given a non-null bank it changes that instance in place and returns it. When given null
     * it returns a new instance.
     */
    public static Bank mappingToNotNull(Bank bank){

        if(bank==null){
            // Arguments follow the field order: two names, three null integers (bnkPzn, bik,
            // linkBik), eight empty strings, then chief, accountant and control, each an Employee
            // built from two empty strings.
            return new Bank("","",null,null,null,
                    "","","","",
                    "","","","",new Employee("",""),new Employee("",""),new Employee("",""));
        }

        // Only String fields are replaced here; bnkPzn, bik and linkBik stay null if they were
        // null.
        if(bank.getFname()==null){
            bank.setFname("");
        }
        if(bank.getEname()==null){
            bank.setEname("");
        }
        if(bank.getRealBik()==null){
            bank.setRealBik("");
        }
        if(bank.getRegnom()==null){
            bank.setRegnom("");
        }
        if(bank.getInn()==null){
            bank.setInn("");
        }
        if(bank.getAddr()==null){
            bank.setAddr("");
        }
        if(bank.getOkato()==null){
            bank.setOkato("");
        }
        if(bank.getOkpo()==null){
            bank.setOkpo("");
        }
        if(bank.getTu()==null){
            bank.setTu("");
        }
        if(bank.getOgrn()==null){
            bank.setOgrn("");
        }

        // The value returned for each employee, including one created from null, replaces the
        // original field.
        bank.setAccountant(Employee.mappingToNotNull(bank.getAccountant()));
        bank.setChief(Employee.mappingToNotNull(bank.getChief()));
        bank.setControl(Employee.mappingToNotNull(bank.getControl()));

        return bank;
    }

}
