package ru.ixravik.delta.foiv.profile.service;

import java.util.List;

import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

/**
 * Интерфейс доступа к параметрам профилей участников СБИТ (канал ITV)
 */
@SuppressWarnings("unused")
public interface MultiProfileParService {

   /**
    * Метод получения признака блокировки КО
    *
    * @param strId ключ профиля
    * @return признак блокировки
    * @throws MultiProfileException ошибка можуля профилей участников СБИТ
    * @throws BankIdCheckException  ошибка проверки идентификатора КО
    */
   boolean isBankBlocked(String strId) throws MultiProfileException, BankIdCheckException;

   /**
    * Метод проверки использования ФОИВ в транспортном канале.
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @return признак использования ФОИВ
    */
   boolean isItvUsed(String strId, FoivItv foivItv) throws MultiProfileException;

   /**
    * Метод проверки блокировки получения ФОИВ документов при условии работы по ФОИВ.
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @return признак блокировки
    */
   boolean isItvInLocked(String strId, FoivItv foivItv) throws MultiProfileException;


   /**
    * Метод проверки блокировки отправки документов ФОИВ при условии работы по ФОИВ.
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @return признак блокировки
    */
   boolean isItvOutLocked(String strId, FoivItv foivItv) throws MultiProfileException;

   /**
    * Метод получения строкового значения параметра профиля по ФОИВ
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return строковое значение параметра профиля по ФОИВ или null, если параметр не задан или отключен
    * признаками использования ФОИВ или блокировки документов и сообщений
    * @throws MultiProfileException  ошибка модуля работы с профилями участников СБИТ отсутствует профиль,
    *                                не корректно заполнен профиль, не указан обязательный параметр и т.д.
    * @throws MismatchedItvParType   передан некорректный признака получаемого значения
    */
   String getItvStringPar(String strId, FoivItv foivItv, ItvPar itvPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения списка строковых значений параметра профиля по ФОИВ с удалением пустых элементов
    *
    * @param strId     ключ профиля
    * @param foivItv   ФОИВ
    * @param itvPar    параметр профиля по ФОИВ
    * @param delimiter разделитель
    * @return список строковых значений параметра профиля по ФОИВ или null,
    * если параметр не задан или отключен признаками использования ФОИВ или блокировки документов и сообщений;
    * каждый элемент списка является обрезанным (trim) значением элемента,
    * созданным методом разделения строкового значения
    * @throws MultiProfileException отсутствует профиль, не корректно заполнен профиль, не указан обязательный
    *                               параметр и т.д.
    * @throws MismatchedItvParType  передан некорректный признака получаемого значения
    */
   List<String> getItvListStringPar(String strId, FoivItv foivItv, ItvPar itvPar, String delimiter)
           throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения списка строковых значений параметра профиля по ФОИВ
    *
    * @param strId     ключ профиля
    * @param foivItv   ФОИВ
    * @param itvPar    параметр профиля по ФОИВ
    * @param delimiter разделитель
    * @param trim      true - обрезать лишние пробелы вокруг элемента списка
    * @return список строковых значений параметра профиля по ФОИВ или null,
    * если параметр не задан или отключен признаками использования ФОИВ или блокировки документов и сообщений;
    * каждый элемент списка является значением элемента,
    * созданным методом разделения строкового значения
    * @throws MultiProfileException отсутствует профиль, не корректно заполнен профиль, не указан обязательный
    *                               параметр и т.д.
    * @throws MismatchedItvParType  передан некорректный признака получаемого значения
    */
   List<String> getItvListStringPar(String strId, FoivItv foivItv, ItvPar itvPar, String delimiter, boolean trim)
           throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения логического значения параметра профиля по ФОИВ
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return логическое значение параметра профиля по ФОИВ или null, если параметр не задан
    * или отключен признаками использования ФОИВ или блокировки документов и сообщений
    * @throws MultiProfileException отсутствует профиль, не корректно заполнен профиль, не указан обязательный
    *                               параметр и т.д.
    * @throws MismatchedItvParType  передан некорректный признака получаемого значения
    */
   Boolean getItvBooleanPar(String strId, FoivItv foivItv, ItvPar itvPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения значения вида отправки документа ФОИВ
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @param itvPar  параметр профиля по ФОИВ
    * @return значение вида отправки документа ФОИВ или null, если параметр не задан или отключен
    * признаками использования ФОИВ или блокировки документов и сообщений
    * @throws MultiProfileException отсутствует профиль, не корректно заполнен профиль, не указан обязательный
     *                              параметр и т.д.
    * @throws MismatchedItvParType  передан некорректный признака получаемого значения
    */
   CommKind getItvKindPar(String strId, FoivItv foivItv, ItvPar itvPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения пути папки для проверки получения документов ответственным получателем КО
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @param inout   направление файла (вход/выход)
    * @param subDir  тип папки для проверки
    * @return путь папки для проверки получения документов получателем КО
    * или null, при отсутствии заданного каталога
    * @throws MultiProfileException      отсутствует профиль, не корректно заполнен профиль, не указан обязательный
     *                                   параметр и т.д.
    */
   String getItvAfSubDir(String strId, FoivItv foivItv, ItvDir inout, ItvSubDir subDir)
           throws MultiProfileException;

   /**
    * Метод получения строкового значения параметра банка
    *
    * @param strId   ключ профиля
    * @param bankPar параметр банка
    * @return строковое значение параметра банка или null если параметр не задан
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   String getBankStringPar(String strId, BankPar bankPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения целочисленного значения параметра банка
    *
    * @param strId   ключ профиля
    * @param bankPar параметр банка
    * @return целочисленное значение параметра банка или null если параметр не задан
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   Integer getBankIntPar(String strId, BankPar bankPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения строкового значения параметра транспортной системы для КО
    *
    * @param strId     ключ профиля
    * @param bankSysPar параметр транспортной системы для КО
    * @return значение параметра транспортной системы для КО
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   String getBankSysStringPar(String strId, BankSysPar bankSysPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения значения параметра транспортной системы для КО типа SystemTu
    *
    * @param strId     ключ профиля
    * @param bankSysPar параметр транспортной системы для КО
    * @return значение параметра транспортной системы для КО
    * @throws MismatchedItvParType передан некорректный признака получаемого значения
    */
   SystemTu getBankSysSystemTuPar(String strId, BankSysPar bankSysPar) throws MultiProfileException, MismatchedItvParType;

   /**
    * Метод получения данных взаимодействия по ФОИВ с КО в зависимости от вида взаимодействия
    *
    * @param strId    ключ профиля
    * @param foivItv  ФОИВ
    * @param inout    направление взаимодействия
    * @return данные взаимодействия по ФОИВ или null в случае ошибки
    */
   String getCommItvPar(String strId, FoivItv foivItv, ItvDir inout) throws MultiProfileException, MultiProfileException;

   /**
    * Метод получения признака автоматической доставки документов для ФОИВ из почтового ящика
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @return true если необходима доставка документов или false в противном случае
    */
   @SuppressWarnings("BooleanMethodIsAlwaysInverted")
   boolean needReceiveDir(String strId, FoivItv foivItv) throws MultiProfileException;

   /**
    * Метод получения признака автоматической доставки почтовых уведомлений для ФОИВ
    *
    * @param strId   ключ профиля
    * @param foivItv ФОИВ
    * @return true если необходима доставка почтовых уведомлений или false в противном случае
    */
   @SuppressWarnings("BooleanMethodIsAlwaysInverted")
   boolean needReceiveMail(String strId, FoivItv foivItv) throws MultiProfileException;

}
