package ru.ixravik.delta.foiv.profile.service;

import java.io.IOException;
import java.io.InputStream;

import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.exception.ProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

/**
 * <p> Интерфейс сервиса управления файлами параметров АБС(профиль АБС) и УФОР
 * Централизованно хранит все настройки АБС в виде Java-объектов с полноценным контролем типизации данных
 * Работа с любыми элементами профиля АБС должна вестись через использование ПРОФИЛЬ.OXM!!!
 * В обязательном порядке выдерживаются следующие принципы:
 * не использовать ProfileUtil
 * не использовать ProfileService
 * не использовать FoivParService
 * не использовать ProfileParService
 * только и исключительно через ПРОФИЛЬ.OXM<p/>
 */
@SuppressWarnings("unused")
public interface ProfileService {

   /**
    * Обеспечивает обновление профиля с полной заменой и проверкой данных
    * Локально хранится только один профиль АБС и УФОР
    *
    * @param xmlSource Новый профиль
    * @throws ProfileException     Ошибка распаковки файла
    * @throws ProfileWarnException Ошибка валидации файла прифиля
    */
   void updateProfile(Profile xmlSource) throws ProfileException, ProfileWarnException;

   /**
    * Проверка инициализации профиля
    * Метод не предпринимает никаких действий по загрузке профиля АБС
    * используется интерфейсами для мониторинга состояния профиля АБС
    * @param strict признак наличия файла
    * @return результат проверки наличия профиля
    */
   String checkProfileSetState(boolean strict);

   /**
    * Возвращает шаблон InputStream файла профиля АБС
    *
    * @return файл профиля InputStream - пустой профиль
    * @throws IOException ошибка чтения шаблона
    */
   InputStream getProfileTemplate() throws IOException;

   /**
    * Метод возвращает пустой профиль АБС
    * Метод служит для нормализации путей, для корректного парсинга профиля
    * @return Нормализованный профиль
    */
   Profile getEmptyProfile() throws Exception;

   /**
    * Takes no key: per the interface contract only one АБС/УФОР profile is held locally.
    * MultiProfileService differs here, because every call there takes strId.
    */
   String getProfileJSON();

   /**
    * Получение значения параметра профиля банка
    *
    * @param par параметр
    * @return значение параметра или null если он не задан
    * @throws ProfileException если указан не обобщённый параметр
    */
   String getBankPar(BankPar par);

   /**
    * Получение значения параметра профиля банка типа String
    *
    * @param par параметр
    * @return значение параметра типа String или null если он не задан
    * @throws ProfileException если указан не строковый параметр
    */
   String getBankStringPar(BankPar par);

   /**
    * Получение значения параметра профиля банка типа Integer
    *
    * @param par параметр
    * @return значение параметра типа Integer или null если он не задан
    * @throws ProfileException если указан не целочисленный параметр
    */
   Integer getBankIntPar(BankPar par);

   /**
    * Получение значения системного параметра передачи данных профиля банка
    *
    * @param systemPar    параметр
    * @return значение параметра или null, если он не задан
    */
   String getBankSysPar(BankSysPar systemPar);

   /**
    * Получение значения системного параметра (тип String) передачи данных профиля банка
    *
    * @param sysPar параметр
    * @return значение параметра или пустая строка "", если он не задан
    * @throws ProfileException если указан не системный параметр
    */
   String getBankSysStringPar(BankSysPar sysPar);

   /**
    * Получение значения системного параметра (тип SystemTu) передачи данных профиля банка
    *
    * @param sysPar параметр
    * @return значение параметра или null, если он не задан
    * @throws ProfileException если указан не системный параметр
    */
   SystemTu getBankSysSystemTuPar(BankSysPar sysPar);

   /**
    * Получение признака использования канала взаимодействия с ФОИВ
    *
    * @param foivItv  параметр
    * @return результат
    */
   boolean isItvUsed(FoivItv foivItv);

   /**
    * Получение признака блокировки канала получения документов от ФОИВ
    *
    * @param foivItv  параметр
    * @return результат
    */
   boolean isItvInLocked(FoivItv foivItv);

   /**
    * Получение признака блокировки канала доставки документов котролирующей организации
    *
    * @param foivItv  параметр
    * @return результат
    */
   boolean isItvOutLocked(FoivItv foivItv);

   /**
    * Получение значения параметра участника взаимодействия в виде объекта
    * универсального типа
    *
    * @param foivItv параметр(который из)
    * @param par  параметр
    * @return значение параметра или null, если он не задан
    * @throws ProfileException если указан не обобщённый параметр
    */
   @SuppressWarnings({"unchecked", "SameParameterValue"})
   String getItvPar(FoivItv foivItv, ItvPar par);

   /**
    * Получение значения параметра участника взаимодействия (тип String)
    *
    * @param foivItv параметр(который из)
    * @param par ItvPar параметр
    * @return значение параметра для данного вида взаимодействия, если параметр задан,
    * пустая строка - в том случае, если параметр не задан, null - в том случае, если
    * ранее заданный параметр был отключен
    * @throws ProfileException если передан не строковый параметр
    */
   String getItvStringPar(FoivItv foivItv, ItvPar par);

   /**
    * Получение значения параметра участника взаимодействия (тип Boolean)
    *
    * @param foivItv параметр(который из)
    * @param par ItvPar параметр
    * @return значение параметра, если параметр задан, null - в том случае, если
    * параметр не задан или был изначально отключен(ключом AF и/или обработкой)
    * @throws ProfileException если передан не строковый параметр
    */
   Boolean getItvBooleanPar(FoivItv foivItv, ItvPar par);

   /**
    * Получение значения параметра участника взаимодействия (тип Boolean)
    *
    * @param foivItv параметр(который из)
    * @param par ItvPar параметр
    * @return значение параметра, если параметр задан, null - в том случае, если
    * параметр не задан или не проходит по одному из правил:
    * 1. параметр изначально отключен(ключом AF и/или обработкой),
    * 2. не задан обязательный параметр USESIGN, при запросе параметра USEPACK,
    * 3. не разрешен подпись квитанций ФОИВ для вида взаимодействия foivItv (USESIGNITV)
    * 4. параметр APTAKEOUT задан у вида взаимодействия, для которого не используется квитирование ответных документов
    * Если параметр APTAKEOUT задан только в профиле АБС, то возвращается значение параметра USEPACK (даже если он не задан).
    * Если parametr != (USEPACK|APTAKEOUT), то возвращается параметр parametr
    * @throws ProfileException если передан не строковый параметр
    */
   Boolean getItvBooleanParWithValidation(FoivItv foivItv, ItvPar par);

   /**
    * Получение значения параметра вида взаимодействия
    *
    * @param foivItv параметр(который из)
    * @param par ItvPar параметр
    * @return значение параметра взаимодействия, если параметр задан,
    * пустое значение - в том случае, если параметр не задан, null - в том случае,
    * если ранее заданный параметр был отключен
    * @throws ProfileException если передан не параметр вида взаимодействия
    */
   @SuppressWarnings({"unchecked", "SameParameterValue"})
   CommKind getItvKindPar(FoivItv foivItv, ItvPar par);

   /**
    * Получение подкаталога взаимодействия
    *
    * @param foivItv параметр(который из)
    * @param direction направление взаимодействия
    * @param subDirection подкаталог взаимодействия
    * @return значение результирующей папки каталога,
    * пустое значение - в том случае, если данная папка каталога не задана,
    * null - в том случае, если ранее заданный параметр был отключен
    * @throws ProfileException если переданные параметры не являются каталогом,
    * или это не входящий каталог, или это не выходящий каталог
    */
   String getItvAfSubDir(FoivItv foivItv, ItvDir direction, ItvSubDir subDirection);

   /**
    * No key, for the same reason: this service holds a single local profile. The interface note
    * directs work with profile elements through ПРОФИЛЬ.OXM rather than through this service.
    */
   Profile getProfile();

}
