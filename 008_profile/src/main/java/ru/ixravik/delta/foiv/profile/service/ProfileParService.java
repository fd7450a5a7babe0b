package ru.ixravik.delta.foiv.profile.service;

import java.util.List;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

/**
 * Интерфейс доступа к параметрам
 *
 * @deprecated не следует использовать его!
 * Используйте {@link MultiProfileParService}
 */
@Deprecated
public interface ProfileParService {

   /**
    * Метод проверки использования ФОИВ в транспортном канале.
    *
    * @param foivItv ФОИВ
    * @return признак использования ФОИВ
    */
   boolean isItvUsed(FoivItv foivItv);

   /**
    * Метод проверки блокировки получения ФОИВ документов при условии работы по ФОИВ.
    *
    * @param foivItv ФОИВ
    * @return признак блокировки
    */
   boolean isItvInLocked(FoivItv foivItv);


   /**
    * Метод проверки блокировки отправки документов ФОИВ при условии работы по ФОИВ.
    *
    * @param foivItv ФОИВ
    * @return признак блокировки
    */
   boolean isItvIOutLocked(FoivItv foivItv);

   /**
    * Метод получения строкового значения параметра профиля по ФОИВ
    *
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return строковое значение параметра профиля по ФОИВ или null, если параметр не задан или отключен
    * признаками использования ФОИВ или блокировки документов и сообщений
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   String getItvStringPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

   /**
    * Метод получения списка строковых значений параметра профиля по ФОИВ с удалением пустых элементов
    *
    * @param foivItv   ФОИВ
    * @param itvPar    параметр профиля по ФОИВ
    * @param delimiter разделитель
    * @return список строковых значений параметра профиля по ФОИВ или null,
    * если параметр не задан или отключен признаками использования ФОИВ или блокировки документов и сообщений;
    * каждый элемент списка является обрезанным (trim) значением элемента,
    * созданным методом разделения строкового значения
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   List<String> getItvListStringPar(FoivItv foivItv, ItvPar itvPar, String delimiter) throws MismatchedItvParType;

   /**
    * Метод получения списка строковых значений параметра профиля по ФОИВ
    *
    * @param foivItv   ФОИВ
    * @param itvPar    параметр профиля по ФОИВ
    * @param delimiter разделитель
    * @param trim      признак обрезки пробелов
    * @return список строковых значений параметра профиля по ФОИВ или null,
    * если параметр не задан или отключен признаками использования ФОИВ или блокировки документов и сообщений;
    * каждый элемент списка является значением элемента, созданным методом разделения строкового значения
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   List<String> getItvListStringPar(FoivItv foivItv, ItvPar itvPar, String delimiter, boolean trim)
           throws MismatchedItvParType;

   /**
    * Метод получения логического значения параметра профиля по ФОИВ
    *
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return логическое значение параметра профиля по ФОИВ или null, если параметр не задан
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   Boolean getItvBooleanPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

   /**
    * Метод получения значения вида отправки документа ФОИВ
    *
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return значение вида отправки документа ФОИВ или null, если параметр не задан или отключен
    * признаками использования ФОИВ или блокировки документов и сообщений
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   CommKind getItvKindPar(FoivItv foivItv, ItvPar itvPar) throws MismatchedItvParType;

   /**
    * Метод получения пути папки для проверки получения документов ответственным получателем КО
    *
    * @param foivItv ФОИВ
    * @param inout   направление файла (вход/выход)
    * @param subDir  тип папки для проверки
    * @return путь папки для проверки получения документов получателем КО
    * или null, при отсутствии заданного каталога для отправки документа в КО или признаков использования или
    * блокировки документов и сообщений
    */
   String getItvAfSubDir(FoivItv foivItv, ItvDir inout, ItvSubDir subDir);

   /**
    * Метод получения строкового значения параметра банка
    *
    * @param bankPar параметр банка
    * @return строковое значение параметра банка или null если параметр не задан
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   String getBankStringPar(BankPar bankPar) throws MismatchedItvParType;

   /**
    * Метод получения целочисленного значения параметра банка
    *
    * @param bankPar параметр банка
    * @return целочисленное значение параметра банка или null если параметр не задан
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   Integer getBankIntPar(BankPar bankPar) throws MismatchedItvParType;

   /**
    * Метод получения строкового значения параметра транспортной системы для КО
    *
    * @param bankSysPar параметр транспортной системы для КО
    * @return значение параметра транспортной системы для КО
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   String getBankSysStringPar(BankSysPar bankSysPar) throws MismatchedItvParType;

   /**
    * Метод получения значения параметра транспортной системы для КО типа SystemTu
    *
    * @param bankSysPar параметр транспортной системы для КО
    * @return значение параметра транспортной системы для КО
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   SystemTu getBankSysSystemTuPar(BankSysPar bankSysPar) throws MismatchedItvParType;

   /**
    * Метод получения данных взаимодействия по ФОИВ с КО в зависимости от вида взаимодействия
    *
    * @param foivItv  ФОИВ
    * @param inout    направление взаимодействия
    * @return данные взаимодействия по ФОИВ или null в случае ошибки
    */
   String getCommItvPar(FoivItv foivItv, ItvDir inout);

}
