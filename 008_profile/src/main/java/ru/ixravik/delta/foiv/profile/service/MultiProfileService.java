package ru.ixravik.delta.foiv.profile.service;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateDto;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.dto.BanksItvDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.MultiProfile;
import ru.ixravik.delta.foiv.profile.model.Profile;

/**
 * Интерфейс сервиса управления файлами параметров КО(профили КО) и УФОР
 */
@SuppressWarnings("unused")
public interface MultiProfileService {

   /**
    * As an interface field this is implicitly public, static and final, so every implementation
    * and caller shares one label for the error source when a profile is checked.
    */
   String ERROR_SRC = "Профиль"; //Описание источника ошибки при проверке профиля

   /**
    * Метод проверки идентификатора профиля участника СБИТ с идентификатором субъекта РФ,
    * номером КО и БИК головной кредитной организации
    *
    * @param strId ключ профиля
    * @param check признак необходимости проверки идентификатора
    * @return полная аналитика положительном результате проверки или null если проверка идентификатора не пройдена
    * @throws BankIdCheckException ошибка проверки идентификатора профиля
    */
   BankIds getBankIdByStrId(String strId, boolean check) throws BankIdCheckException;

   /**
    * Метод получения списка дирекций по участникам СБИТ
    *
    * @param isActive true - только с активным доступом в СБИТ или false - со всеми не блокированными
    * @return список дирекций по участникам СБИТ,
    * отсортированный в следующем порядке:
    * код ТУ по возрастанию и номер КО по возрастанию
    */
   List<BankIds> getBankIds(boolean isActive);

   /**
    * Метод получения списка активных участников СБИТ по ФОИВ
    *
    * @return список активных участников СБИТ по ФОИВ
    */
   List<BanksItvDto> getBanksItvDto(boolean isActive);

   /**
    * Метод получения данных профиля участника СБИТ по идентификаторам и списку ФОИВ
    *
    * @param bankIds контейнер с данными о КО
    * @param itvs    предоставляемые ФОИВ для участника СБИТ
    * @return сведения о профиле участника СБИТ
    */
   BankActiveItvDto getBankActiveItvDto(BankIds bankIds, Collection<String> itvs, Collection<SuspendedTid> suspended) throws MultiProfileException;

   /**
    * Метод получения корректных электронных адресов администраторов
    *
    * @param multiProfile контекст работы с файлом профиля участника СБИТ
    * @param id           идентификатор профиля
    * @return массив корректных электронных адресов администраторов
    */
   String[] getValidAdminMails(MultiProfile multiProfile, String id);

   /**
    * Метод проверки наличия хотя бы одного корректного адреса
    *
    * @param mails список электронных адресов
    * @return true - если список содержит хотя бы один корректный адрес или false в противном случае
    */
   boolean hasValidAdminMails(String mails);

   /**
    * Метод получения профиля участника СБИТ по идентификаторам участника и субъекта РФ
    *
    * @param bankIds контейнер идентификаторов КО и ТУ
    * @param strict  признак выброса исключения (false - для отложенных профилей КО)
    * @return загруженный профиль или null
    * @throws MultiProfileException ошибка работы модуля профилей
    */
   Profile getProfileByIds(BankIds bankIds, boolean strict) throws MultiProfileException;

   /**
    * Метод получения пустого профиля
    *
    * @param strId ключ профиля, по которому публикуется пустой профиль(при экспорте)
    * @throws Exception ошибка работы модуля профилей
    */
   Profile getEmptyProfile(String strId) throws Exception;

   /**
    * Метод проверки загруженности профиля по ключу. Если профиль не загружен, выбрасывается исключение.
    *
    * @param strId  ключ профиля
    * @param strict признак выброса исключения
    * @throws MultiProfileException проверка завершена с ошибкой
    */
   void checkProfileWithStrId(String strId, boolean strict) throws MultiProfileException;

   /**
    * Метод проверки загруженности профиля по ключу. Если профиль не загружен, выбрасывается исключение.
    *
    * @param strId  ключ профиля
    * @param strict признак выброса исключения
    * @return Признак наличия загруженного профиля
    */
   boolean isProfileWithStrId(String strId, boolean strict);

   /**
    * Метод сохранения отложенного профиля с признаком блокировки
    *
    * @param strId ключ профиля
    * @throws MultiProfileException     ошибка работы модуля профилей
    * @throws MultiProfileWarnException ошибка проверки профиля
    */
   void saveDeferredProfile(String strId) throws MultiProfileException, MultiProfileWarnException;

   /**
    * Метод удаления отложенного профиля
    *
    * @param strId ключ профиля
    */
   void cleanDeferredProfile(String strId);

   /**
    * Метод получения профиля по строковому идентификатору
    *
    * @param strId  ключ профиля
    * @param strict признак строгой проверки
    * @return профиль
    * @throws MultiProfileException ошибка работы модуля профилей
    */
   Profile getProfileByStrId(String strId, boolean strict) throws MultiProfileException;

   /**
    * Метод получения профиля по строковому идентификатору с проверкой наличия адресов администраторов
    *
    * @param strId  ключ профиля
    * @param strict признак строгой проверки
    * @return профиль
    * @throws MultiProfileException ошибка работы модуля профилей
    */
   Profile getProfileDataByStrId(String strId, boolean strict) throws MultiProfileException;

   /**
    * Метод проверки соответствия сохраняемых по строковым идентификаторам идентификаторам прочитанного профиля
    * @param firstStrId первый идентификатор
    * @param secondStrId второй идентификатор
    * @param create признак создания создания/редактирования
    * @throws MultiProfileWarnException В случае несоответствия
    */
   void checkProfileIds(String firstStrId, String secondStrId, boolean create) throws MultiProfileWarnException;

   /**
    * Метод проверки корректности сохраняемого профиля
    *
    * @param profile   содержимое профиля
    * @param strId     ключ профиля
    * @param checkOnly признак тестовой проверки
    * @param create    признак создания профиля
    * @throws MultiProfileWarnException ошибка корректности данных профиля
    */
   BankIds checkUpdateProfile(Profile profile, String strId, boolean checkOnly, boolean create) throws MultiProfileWarnException;

   /**
    * Метода проверки возможности удаления/экспорта профиля
    * @param profile сохраняемый профиль
    * @throws MultiProfileWarnException Предупреждение системы
    */
   void checkProfileBeforeStop(Profile profile) throws MultiProfileWarnException;

   /**
    * Профиль обновляется с массой проверок.
    * @param profile профиль для сохранения
    * @param strId ключ профиля
    * @param checkOnly признак тестовой проверки
    * @param create признак создания профиля
    */
   BankIds updateProfile(Profile profile, String strId, boolean checkOnly, boolean create)
           throws MultiProfileException, MultiProfileWarnException, BankIdCheckException;

   /**
    * Returns BankIds like updateProfile. checkOnly has the same test-check meaning as in
    * updateProfile and checkUpdateProfile. MultiProfileWarnException reports a failed check and
    * MultiProfileException a module error.
    */
   BankIds deleteProfile(String strId, boolean checkOnly) throws MultiProfileException, MultiProfileWarnException;

   /**
    * Метод получения XML версии актуальных профилей
    *
    * @return XML версия профилей
    * @throws MultiProfileException ошибка сериализации списка профилей
    */
   String getMultiProfileXml(boolean onlyActive) throws MultiProfileException;

   /**
    * Метод получения списка папок
    *
    * @param strId ключ профиля
    * @return Список папок
    */
   Map<String, String> getUsedDirs(String strId);

   /**
    * Метод проверки содержимого профилей
    *
    * @param bankIds данные по профилю
    * @param profile профиль
    * @param strId   ключ профиля
    * @param isNew   признак создания
    * @throws MultiProfileWarnException В случае ошибки
    */
   void checkMultiProfile(BankIds bankIds, Profile profile, String strId, boolean isNew) throws MultiProfileWarnException;

   /**
    * Метод загрузки импортированного файла профиля
    *
    * @param strId  ключ профиля
    * @param stream данные профиля
    * @param check  признак необходимости проверки перед импортом
    * @throws MultiProfileException ошибка загрузки перед импортом
    */
   void importProfile(String strId, InputStream stream, boolean check) throws MultiProfileException;

   /**
    * MultiProfileParServiceImpl.needReceiveDir forwards here unchanged, so this is the contract
    * behind it. It returns true when documents for the FOIV must be delivered automatically from
    * the mailbox and false otherwise. Profile errors surface as MultiProfileException.
    */
   boolean needReceiveDir(String strId, FoivItv itv) throws MultiProfileException;

   /**
    * MultiProfileParServiceImpl.needReceiveMail forwards here unchanged. It returns true when mail
    * notifications for the FOIV must be delivered automatically and false otherwise.
    */
   boolean needReceiveMail(String strId, FoivItv itv) throws MultiProfileException;

   /**
    * Метод получения информации об обновлении профилей
    *
    * @param multiProfile контекст работы с файлами профиля
    * @return Информация об обновлении
    */
   Map<String, ProfileUpdateDto> getProfileInfo(MultiProfile multiProfile);
}
