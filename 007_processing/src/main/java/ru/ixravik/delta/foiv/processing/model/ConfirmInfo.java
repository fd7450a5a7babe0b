/*
 * Fields of a confirmation message built with Lombok. Hand-written getters cut text to fixed
 * lengths or pad it, so stored values stay raw and only reads change.
 */
package ru.ixravik.delta.foiv.processing.model;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class ConfirmInfo {

    // Сообщение подтверждения о приеме
    // <ConfirmInfo>
    // <ConfirmType>
    private String ptType;

    // <ConfirmPath>
    private String ptPath;

    // <FileName>
    private String fileName;

    // <CheckCode>
    private String checkCode;

    // <Desc>
    private String desc;
    public String getDesc() {
        // Empty or whitespace-only text reads as null, and text over 512 characters is cut to its
        // first 512. Null passes through.
        if (desc!=null)
        {if (desc.isEmpty() || desc.isBlank()) { return null;}
        else if (desc.length() > 512){return desc.substring(0, 512);} else {return desc;}
        } else {return desc;}
        }


    //region ExtendedInfo
    // Контактное лицо
    // ExtendedInfo
    // Phone
    private String phone;
    public String getPhone() {
        // A 25-character value returns its first 20. The position and FIO getters below cut the
        // same way at 100 and 60.
        if (phone != null && phone.length() > 20) {
            return phone.substring(0, 20);
        }
        return phone;
    }

    //Position
    private String position;
    public String getPosition() {
        if (position != null && position.length() > 100) {
            return position.substring(0, 100);
        }
        return position;
    }
    //FIO
    private String fio;
    public String getFio() {
        if (fio != null && fio.length() > 60) {
            return fio.substring(0, 60);
        }
        return fio;
    }
    //endregion

    // ffff
    private String ffff;
    public String getFfff() {
        if (ffff != null) {
            // Left-pads with zeros to four characters, e.g. "7" gives "0007". Longer values are
            // unchanged.
            return StringUtils.leftPad(ffff, 4, '0');
        }
        return ffff;
    }

}
