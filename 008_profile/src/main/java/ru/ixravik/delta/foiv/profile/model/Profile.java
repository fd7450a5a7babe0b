package ru.ixravik.delta.foiv.profile.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.JsonArray;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.XmlUtil;
import ru.ixravik.delta.foiv.common.utility.XpathUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.common.utility.exception.XmlException;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;

/**
 * Профиль филиала КО: реквизиты, параметры системы и ключей, параметры ИТВ<br/><br/>
 * Загружается из XML-файла профиля (корневой элемент с атрибутом version и группами
 * bank, banksys, itv-list) или из JSON (через пустой конструктор и сеттеры)
 */
@Schema(description = "Профиль филиала")
public class Profile extends ProfileDesc {

    @Schema(description = "Версия профиля")
    private String version;

    /**
     * Пустой профиль со значениями параметров по умолчанию
     */
    public Profile() {
        super();
        setBank(new Bank());
        setBankSys(new BankSys());
        setItvList(new ItvList(""));
    }

    public Profile(InputStream xml) throws ProfileException {
        this(xml, false);
    }

    /**
     * Загрузка профиля из XML
     *
     * @param xml     содержимое файла профиля
     * @param useIdIf при заполненных регистрационном номере и номере филиала каталоги ИТВ по
     *                умолчанию получают суффикс филиала, как в многофилиальном профиле
     * @throws ProfileException ошибка разбора XML
     */
    public Profile(InputStream xml, boolean useIdIf) throws ProfileException {
        super();
        Element root;
        try {
            root = XmlUtil.getRootXmlElement(xml);
        } catch (XmlException e) {
            throw new ProfileException(e.getMessage());
        }
        XPath xPath = XPathFactory.newInstance().newXPath();
        this.version = XpathUtil.getTagStringValue(xPath, root, "./@version", null);
        setBank(new Bank(xPath, root));
        setBankSys(new BankSys(xPath, root));
        setItvList(new ItvList(xPath, root, useIdIf ? getIdSuffix() : null));
    }

    /**
     * Суффикс каталогов ИТВ филиала, например "-0012-0003", или null, если номера не заданы
     */
    private String getIdSuffix() {
        Integer regnum = getBank().getRegnom().getValue();
        Integer depnum = getBank().getDepnom().getValue();
        if (regnum == null || depnum == null) return null;
        try {
            return "-" + BankIdUtil.strIdFromNums(regnum, depnum).replace("/", "-");
        } catch (BankIdCheckException e) {
            return null;
        }
    }

    /**
     * Список имен ключей СКАД Сигнатура для выбора ключей ТУ и ФОИВ
     */
    public void setupKeyList(Set<String> signKeys) {
        JsonArray keys = new JsonArray();
        new TreeSet<>(signKeys).forEach(keys::add);
        getBankSys().getSigntu().setListValues(keys.toString());
        getBankSys().getSignfoiv().setListValues(keys.toString());
    }

    /**
     * Подкаталоги приема и передачи ТА располагаются в активных каталогах оболочки:
     * каталоги указываются в описаниях параметров подкаталогов ИТВ
     */
    public void setupCatalog(CatalogData catalogData) {
        for (FoivItv foivItv : FoivItv.values()) {
            ItvData itvData = getItvData(foivItv);
            if (itvData == null) continue;
            itvData.getDirTaIn().setTooltip(ItvPar.DIRTAIN.getTooltip() + " в каталоге '" + catalogData.getInputDir() + "'");
            itvData.getDirTaOut().setTooltip(ItvPar.DIRTAOUT.getTooltip() + " в каталоге '" + catalogData.getOutputDir() + "'");
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * JSON-представление профиля
     */
    @Override
    public String toString() {
        try {
            return MapperUtil.getJsonMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return "Profile(version=" + version + ", error=" + e.getMessage() + ")";
        }
    }
}
