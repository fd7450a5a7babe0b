/*
 * Holds a user's name, phone and position, read by Jackson from the nested shell.user object
 * through the private doShell setter, with unknown JSON properties ignored. The getters report a
 * missing value as an empty string. The validity checks compare those getter results with fixed
 * length limits, and getErrText turns any failed check into a message that lists each field that
 * is too long.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.util.buf.StringUtils;

/**
 * Подпрофиль shell.user
 * The structure of "shell" record is as follows:
 * <pre>
 *   <code>
 *   {
 *       user: {
 *           name: "User’s name",
 *           phone: "User’s phone",
 *           position: "User’s position"
 *       }
 *   }
 *   </code>
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {


    /**
     * Stays null until doShell, a setter or the constructor fills it, so an absent value is
     * measured as length 0 and passes validation.
     */
    private String name;

    private String phone;

    private String position;

    // Разбор вложенного объекта shell.user
    @JsonProperty("shell")
    private void doShell(Map<String,Map<String, String>> shell) {
        // A shell object without a user key returns here and leaves all three fields as they were.
        Map<String, String> user = shell.get("user");
        if (user == null) {
            return;
        }
        // A key missing inside user sets its field to null, replacing any earlier value.
        name = user.get("name");
        phone = user.get("phone");
        position = user.get("position");
    }

    /**
     * Each label starts with a space and is added to the error text when its field is too long.
     */
    @JsonIgnore
    final static String TEL        = " \"Телефон пользователя\"";
    @JsonIgnore
    final static String POS        = " \"Должность пользователя\"";
    @JsonIgnore
    final static String NAM        = " \"ФИО пользователя\"";
    /**
     * Limits count String.length characters, and a value exactly at its limit is still valid.
     */
    @JsonIgnore
    final static int MAX_PHONE_LEN = 20;
    @JsonIgnore
    final static int MAX_POSITION_LEN = 100;
    @JsonIgnore
    final static int MAX_NAME_LEN = 60;

    @JsonIgnore
    public int getMaxNameLen(){
        return MAX_NAME_LEN;
    }

    public String getName() {
        return name != null? name: "";
    }

    @JsonIgnore
    public int getMaxPhoneLen(){
        return MAX_PHONE_LEN;
    }

    public String getPhone() {
        return phone != null? phone: "";
    }

    @JsonIgnore
    public int getMaxPositionLen(){
        return MAX_POSITION_LEN;
    }

    public String getPosition() {
        return position!= null? position: "";
    }

    public boolean isValid() {
        return isNameValid() && isPhoneValid() && isPositionValid();
    }

    /**
     * Returns null when all three lengths are within their limits. Otherwise it lists labels in
     * phone, position, name order: a 25-character phone and a 120-character position give the
     * message followed by TEL and POS, joined by a comma and ended with a period.
     */
    public String getErrText(){
        String err = null;
        if(!isValid()) {
            List<String> lenErr = new ArrayList<>();
            if (!isPhoneValid()) {
                lenErr.add(TEL);
            }
            if (!isPositionValid()) {
                lenErr.add(POS);
            }
            if (!isNameValid()) {
                lenErr.add(NAM);
            }
            err = "";
            // isValid was false, so at least one label was added and the message is always built.
            if (!lenErr.isEmpty()) {
                err = "Превышена допустимая длина значений параметров в профиле Оболочки:" +
                        StringUtils.join(lenErr, ',') + ".";
            }
        }
        return err;
    }
    @JsonIgnore
    private boolean isNameValid() {
        // Measuring through getName counts a null name as length 0.
        return getName().length() <= MAX_NAME_LEN;
    }
    @JsonIgnore
    private boolean isPhoneValid() {
        return getPhone().length() <= MAX_PHONE_LEN;
    }
    @JsonIgnore
    private boolean isPositionValid() {
        return getPosition().length() <= MAX_POSITION_LEN;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setPosition(final String position) {
        this.position = position;
    }

    public String toString() {
        return "User(name=" + this.getName() + ", phone=" + this.getPhone() + ", position=" + this.getPosition() + ")";
    }

    public User() {
    }

    /**
     * Arguments are stored as given, and their lengths are checked only when isValid or getErrText
     * runs.
     */
    public User(final String name, final String phone, final String position) {
        this.name = name;
        this.phone = phone;
        this.position = position;
    }
}
