/*
 * Resolves who the caller is and which OKO role they hold, either from the OAuth2 JWT in the
 * Spring security context or from the shell's userinfo endpoint, and keeps the user table in step
 * by adding operators on first sight and pruning rows that share a name. Form rights and
 * organisation rights are kept per user, role or group, and a row can point at a role as formname
 * "$role$_<usrid>" or at a group as bik "$group$_<usrid>". The rights checks follow those pointers
 * a fixed number of levels. The update methods replace a user's rows and then push the resulting
 * report rights to the shell with a PUT. The class also builds the form access matrix, imports
 * exported rights and lists forms from the menu.
 */
package ru.ixravik.delta.psd.db.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.net.URI;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.EloUsers;
import ru.ixravik.delta.psd.db.entity.EloUsersAccess;
import ru.ixravik.delta.psd.db.entity.EloUsersOrgAccess;
import ru.ixravik.delta.psd.db.entity.LdvAddInfo;
import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.exception.UserNotFoundException;
import ru.ixravik.delta.psd.db.exception.UserOrGroupAlreadyExistsException;
import ru.ixravik.delta.psd.db.model.AccessRightsInfo;
import ru.ixravik.delta.psd.db.model.DeltaOKORole;
import ru.ixravik.delta.psd.db.model.FormAccess;
import ru.ixravik.delta.psd.db.model.FormAccessInfo;
import ru.ixravik.delta.psd.db.model.FormAccessItem;
import ru.ixravik.delta.psd.db.model.FormInfo;
import ru.ixravik.delta.psd.db.model.GroupInfo;
import ru.ixravik.delta.psd.db.model.ReportAccessDto;
import ru.ixravik.delta.psd.db.model.ReportForms;
import ru.ixravik.delta.psd.db.model.ShellUserInfo;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.model.UserRoleGroupInfo;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.EloUsersAccessRepository;
import ru.ixravik.delta.psd.db.repository.EloUsersOrgAccessRepository;
import ru.ixravik.delta.psd.db.repository.EloUsersRepository;
import ru.ixravik.delta.psd.db.repository.LdvAddInfoRepository;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.Result;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Holds no per-request state; every method reads the repositories afresh, and getUser may write to
 * them, so any method that calls getUser can change the user table.
 */
@Service
public class UserRoleService {

    private static final Logger log = LoggerFactory.getLogger(UserRoleService.class);

    @Autowired
    private EloUsersAccessRepository eloUsersAccessRepository;

    @Autowired
    private EloUsersRepository eloUsersRepository;

    @Autowired
    private LdvAddInfoRepository ldvAddInfoRepository;

    @Autowired
    private Environment environment;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private EloOkudRepository eloOkudRepository;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ParamsService paramsService;

    @Autowired
    private EloUsersOrgAccessRepository eloUsersOrgAccessRepository;

    @Autowired
    private FormService formService;

    @Autowired
    private LoggerService loggerService;

    @Autowired
    private MenuService menuService;

    @Autowired
    private FormLoadService formLoadService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private SecurityService securityService;

    /**
     * Plain client used only for the shell userinfo call in getUser; changeReportsAccess uses the
     * template supplied by securityService instead.
     */
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * Null when the property is absent. Only "oauth2", compared case-insensitively, selects the
     * JWT path in getUser; null or any other value sends getUser to the shell endpoint. In the JWT
     * path this value is also reported as the user's mode.
     */
    @Value("${delta.security.authentication:#{null}}")
    private String auth;

    /**
     * When true, getUser writes the scopes, authorities, all claims and the raw token value to the
     * debug log.
     */
    @Value("${token.value.logging:false}")
    private boolean tokenValueLogging;

    /**
     * Spring Security turns each JWT scope into an authority with this prefix; getUser strips it
     * before comparing with the DeltaOKORole names.
     */
    private final static String SCOPE_PREFIX = "SCOPE_";

    /**
     * Code column of the description row of a group, paired with the key "$group$_<usrid>".
     */
    private final static String GROUP_NAME_PREFIX = "$group_name$";

    /**
     * Code column of the description row of a role, paired with the key "$role$_<usrid>".
     */
    private final static String ROLE_NAME = "$role_name$";

    /**
     * Stored in usrpwd for roles and used as the "role" type string; users get "user" there,
     * groups get GROUP.
     */
    private final static String ROLE = "role";

    private final static String GROUP = "group";

    /**
     * Placeholders in order: user name, form OKUD code, internal form code.
     */
    private final static String ERROR_MESSAGE = "Пользователь %s не имеет прав на работу с данными по форме %s (внутренний код %s)!";

    /**
     * Role resolved from the caller's groups or scopes. UNKNOWN remains when nothing matches, and
     * the label returned by getRole fills the role field of UserInfo.
     */
    public enum OKO_USER_ROLE {
        ADMIN("Администратор"),
        OPERATOR("Оператор"),
        AIB("АИБ"),
        ROOT("Суперпользователь"),
        UNKNOWN("Неизвестно");

        private String role;

        OKO_USER_ROLE(String role) {
            this.role = role;
        }

        String getRole() {
            return this.role;
        }
    }

    /**
     * Compared case-insensitively with the mode string of UserInfo; SINGLEUSER mode reports every
     * user as ROOT and skips the form rights checks.
     */
    public enum DELTA_AUTHENTICATION_TYPE {
        SINGLEUSER,
        MULTIUSER,
        LDAP
    }

    /**
     * Kind of operation passed to checkUserRights: CONTROL and ASYNC_CONTROL skip the check,
     * PRINT, MAKEXML and CALCGR need the view right, and the rest need the access right.
     */
    public enum Function {
        PRINT,
        TRANSFORM,
        MAKEXML,
        UPLOADXML,
        ASYNC_CONTROL,
        CONTROL,
        CALC,
        CALCGR
    }

    private final static String USER_NAME = "user_name";

    /**
     * Each matching authority or group overwrites userType, so when several match, the last one in
     * iteration order wins. The method also writes: an OPERATOR is inserted when absent and that
     * user's duplicate rows are removed, and AIB or ROOT triggers a duplicate cleanup over all
     * names. When the shell call fails or returns no usable data, the result comes only from the
     * DELTA_USER, DELTA_USER_TYPE and DELTA_OPERATING_MODE environment properties. If the last one
     * is unset the mode is null, and the form rights checks then let every call through.
     */
    public UserInfo getUser() {

        OKO_USER_ROLE userType = OKO_USER_ROLE.UNKNOWN;

        if (auth != null && auth.equalsIgnoreCase("oauth2")) {
            // In the oauth2 mode the authenticated principal is cast straight to Jwt; the user
            // name comes from the "user_name" claim.
            Jwt jwt = (Jwt) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            String userName = jwt.getClaimAsString(USER_NAME);
            if (tokenValueLogging) {
                log.debug("getUser: user '{}' scope '{}'", jwt.getClaimAsString(USER_NAME), jwt.getClaimAsStringList("scope"));
                log.debug("getUser: getAuthorities '{}'", SecurityContextHolder.getContext().getAuthentication().getAuthorities());
                log.debug("getUser: jwt '{}'", jwt.getClaims());
                log.debug("getUser: jwt.getTokenValue '{}'", jwt.getTokenValue());
            }
            // This loop variable hides the auth field only inside the loop; the .mode(auth) call
            // below reads the field again.
            for (GrantedAuthority auth : SecurityContextHolder.getContext().getAuthentication().getAuthorities()) {
                String authority = auth.getAuthority();
                // Authorities without the prefix are ignored; a scope "X" arrives as "SCOPE_X" and
                // is compared as "X".
                if (authority.startsWith(SCOPE_PREFIX)) {
                    String group = authority.substring(SCOPE_PREFIX.length());
                    if (group.equals(DeltaOKORole.DELTA_OKO_ADMIN.toString())) {
                        userType = OKO_USER_ROLE.ADMIN;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_OPERATOR.toString())) {
                        userType = OKO_USER_ROLE.OPERATOR;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_AIB.toString())) {
                        userType = OKO_USER_ROLE.AIB;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_ROOT.toString())) {
                        userType = OKO_USER_ROLE.ROOT;
                    }
                }
            }
            // addUserInDb throws when the name already exists, so the USER_ADD notice goes out
            // only on the first insert, while duplicate pruning runs on every call.
            if (userType == OKO_USER_ROLE.OPERATOR) {
                try {
                    addUserInDb(userName);
                    sendMessage(userName);
                } catch (UserOrGroupAlreadyExistsException ignored) {
                }
                deleteUserDuplicatesFromDb(userName);
            }
            // AIB and ROOT logins clean up duplicates for all user names, not only their own.
            if (userType == OKO_USER_ROLE.AIB || userType == OKO_USER_ROLE.ROOT) {
                deleteAllUserDuplicatesFromDb();
            }
            // fio falls back to the user_name claim when the token carries no family_name.
            return UserInfo.builder().name(userName)
                    .type(userType.toString())
                    .mode(auth)
                    .role(userType.getRole())
                    .fio(jwt.getClaimAsString("family_name") != null ?
                            jwt.getClaimAsString("family_name") : jwt.getClaimAsString(USER_NAME))
                    .build();
        } else {
            // fromHttpUrl requires an http or https URL built from the configured shell URL.
            String uri = UriComponentsBuilder.fromHttpUrl(configProperties.getShellUrl() + "/security/userinfo").toUriString();
            Result result;
            try {
                // Any RestClientException ends the call here with the environment-based UserInfo,
                // which has no role or fio.
                result = restTemplate.getForObject(uri, Result.class);
            } catch (RestClientException e) {
                log.error(e.getMessage());
                return UserInfo.builder().name(environment.getProperty("DELTA_USER"))
                        .type(environment.getProperty("DELTA_USER_TYPE"))
                        .mode(environment.getProperty("DELTA_OPERATING_MODE"))
                        .build();
            }
            // Only resultCode 0 with non-null data counts; any other answer falls through to the
            // environment fallback at the end.
            if (result != null && result.getData() != null && result.getResultCode() == 0) {
                log.info("getUser: userInfo '{}'", result.getData().toString());
                ObjectMapper mapper = new ObjectMapper();
                // The untyped data payload is mapped onto ShellUserInfo by Jackson.
                ShellUserInfo shellUserInfo = mapper.convertValue(result.getData(), ShellUserInfo.class);
                for (String group : shellUserInfo.getGroups()) {
                    if (group.equals(DeltaOKORole.DELTA_OKO_ADMIN.toString())) {
                        userType = OKO_USER_ROLE.ADMIN;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_OPERATOR.toString())) {
                        userType = OKO_USER_ROLE.OPERATOR;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_AIB.toString())) {
                        userType = OKO_USER_ROLE.AIB;
                    }
                    else if (group.equals(DeltaOKORole.DELTA_OKO_ROOT.toString())) {
                        userType = OKO_USER_ROLE.ROOT;
                    }
                }
                String userName = shellUserInfo.getUid();
                if (userType == OKO_USER_ROLE.OPERATOR) {
                    try {
                        addUserInDb(userName);
                        sendMessage(userName);
                    } catch (UserOrGroupAlreadyExistsException ignored) {
                    }
                    deleteUserDuplicatesFromDb(userName);
                }
                if (userType == OKO_USER_ROLE.AIB || userType == OKO_USER_ROLE.ROOT) {
                    deleteAllUserDuplicatesFromDb();
                }
                // In SINGLEUSER mode the type and role are forced to ROOT whatever the groups
                // said; in any other mode the resolved userType is used.
                return UserInfo.builder().name(userName)
                        .type(!shellUserInfo.getAuthentication().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) ?
                                userType.toString() : OKO_USER_ROLE.ROOT.toString())
                        .mode(shellUserInfo.getAuthentication())
                        .role(!shellUserInfo.getAuthentication().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) ?
                                userType.getRole() : OKO_USER_ROLE.ROOT.getRole())
                        .fio(shellUserInfo.getFullName())
                        .build();
            }
        }
        // Reached only in the shell branch, when the answer was null, had no data or had a
        // non-zero result code.
        return UserInfo.builder().name(environment.getProperty("DELTA_USER"))
                .type(environment.getProperty("DELTA_USER_TYPE"))
                .mode(environment.getProperty("DELTA_OPERATING_MODE"))
                .build();
    }

    /**
     * Publishes a USER_ADD notice with the new name under "name"; the send result is only logged.
     */
    private void sendMessage(String username) {
        String info = "Добавлен новый пользователь в elo_users";
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("name", username);
        boolean result = notificationService.sendMessage(NoticeTopic.USER_ADD, info, dataMap);
        log.debug("sendMessage: result '{}'", result);
    }

    /**
     * With a null username it lists every row with ibdArx of at least 1 except groups (forms) or
     * roles (organisations); otherwise it lists all rows whose name matches ignoring case. In the
     * forms view a named user gets the forms of each referenced role merged into its own list, and
     * the roles list stays empty. When all entries are listed, role references become GroupInfo
     * entries instead. In the organisations view group references are always listed as GroupInfo
     * and never expanded. An empty list means no matching rows.
     */
    public List<UserRoleGroupInfo> getUserRoleGroupInfoList(String username, boolean isForms) throws MenuFileNotFoundException, MenuFileException, MenuTransformException {

        List<UserRoleGroupInfo> uriList = new ArrayList<>();

        List<EloUsers> userGroupList;

        if (username == null) {
            userGroupList = eloUsersRepository.findByIbdArxGreaterThanEqualAndUsrpwdNot(1, isForms ? GROUP : ROLE);
        } else {
            userGroupList = eloUsersRepository.findByUsrnameIgnoreCase(username);
        }

        if (!userGroupList.isEmpty()) {

            for (EloUsers user : userGroupList) {

                if (isForms) {

                    List<EloUsersAccess> eua = formService.findByUseridOrderByFormname(user.getUsrid());

                    List<FormAccessItem> forms = new ArrayList<>();

                    List<GroupInfo> repGroups = new ArrayList<>();

                    if (!eua.isEmpty()) {
                        for (EloUsersAccess element : eua) {
                            // A formname such as "$role$_12" points at the role with usrid 12;
                            // substring past "$role$_" yields "12", and a non-numeric tail throws
                            // NumberFormatException.
                            if (element.getFormname().startsWith(ROLE_PREFIX)) {
                                String usrid = element.getFormname().substring(ROLE_PREFIX2.length());
                                EloUsers group = eloUsersRepository.findByUsrid(Integer.valueOf(usrid));
                                if (group != null) {
                                    if (username != null) {
                                        // Recursing by the role's name pulls in that role's forms,
                                        // including those of roles it references; the same form
                                        // can appear more than once.
                                        List<UserRoleGroupInfo> groupInfo = getUserRoleGroupInfoList(group.getUsrname(), isForms);
                                        for (UserRoleGroupInfo element2 : groupInfo) {
                                            for (FormAccessItem form : element2.getForms()) {
                                                forms.add(form);
                                            }
                                        }
                                    } else {
                                        // String.join("_", "$role$", "12") gives "$role$_12", the
                                        // key of the role's description row; a missing row gives
                                        // an empty description.
                                        LdvAddInfo ldvAddInfo = ldvAddInfoRepository.findByUnicodeAndCode(String.join("_", ROLE_PREFIX, usrid), ROLE_NAME);
                                        repGroups.add(new GroupInfo(group.getUsrname(), ldvAddInfo != null ? ldvAddInfo.getVol() : ""));
                                    }
                                }
                            } else {
                                // The di, ds and dd columns fill the access, view and send
                                // positions, the same order checkFormAccess compares.
                                forms.add(new FormAccessItem(element.getFormname(), element.getDi(), element.getDs(), element.getDd()));
                            }
                        }

                    }

                    LdvAddInfo ldvAddInfo = ldvAddInfoRepository.findByUnicodeAndCode(String.join("_", ROLE_PREFIX, String.valueOf(user.getUsrid())), ROLE_NAME);

                    // ibdArx 3 marks roles and groups (set by addRoleOrGroupInDb); ordinary users
                    // carry 1 and are typed "user".
                    uriList.add(UserRoleGroupInfo.builder()
                            .name(user.getUsrname())
                            .type(user.getIbdArx() == 3 ? ROLE : "user")
                            .description(ldvAddInfo != null ? ldvAddInfo.getVol() : "")
                            .forms(forms)
                            .roles(repGroups)
                            .build()
                    );

                } else {

                    // Each bik is either a numeric organisation code or a "$group$_<usrid>"
                    // pointer to a group.
                    List<EloUsersOrgAccess> euoa = eloUsersOrgAccessRepository.findByUseridOrderByBik(user.getUsrid());

                    List<Integer> orgs = new ArrayList<>();

                    List<GroupInfo> orgGroups = new ArrayList<>();

                    if (!euoa.isEmpty()) {
                        for (EloUsersOrgAccess element : euoa) {
                            if (element.getBik().startsWith(GROUP_PREFIX)) {
                                // skip the "_" separator after the prefix
                                String usrid = element.getBik().substring(GROUP_PREFIX.length() + 1);
                                EloUsers group = eloUsersRepository.findByUsrid(Integer.valueOf(usrid));
                                if (group != null) {
                                    LdvAddInfo ldvAddInfo = ldvAddInfoRepository.findByUnicodeAndCode(String.join("_", GROUP_PREFIX, usrid), GROUP_NAME_PREFIX);
                                    orgGroups.add(new GroupInfo(group.getUsrname(), ldvAddInfo != null ? ldvAddInfo.getVol() : ""));
                                }
                            } else {
                                // Integer.valueOf drops leading zeros ("0123" becomes 123), which
                                // matches how updateUsersOrgAccess writes codes back with
                                // Integer.toString; a non-numeric bik throws
                                // NumberFormatException.
                                orgs.add(Integer.valueOf(element.getBik()));
                            }
                        }

                    }

                    // The description key uses GROUP_PREFIX even for users, so a user normally has
                    // no description row and gets "".
                    LdvAddInfo ldvAddInfo = ldvAddInfoRepository.findByUnicodeAndCode(String.join("_", GROUP_PREFIX, String.valueOf(user.getUsrid())), GROUP_NAME_PREFIX);

                    uriList.add(UserRoleGroupInfo.builder()
                            .name(user.getUsrname())
                            .type(user.getIbdArx() == 3 ? GROUP : "user")
                            .description(ldvAddInfo != null ? ldvAddInfo.getVol() : "")
                            .orgs(orgs)
                            .groups(orgGroups)
                            .build()
                    );

                }

            }
        }

        return uriList;
    }

    /**
     * Organisation rows point at a group by bik "$group$_<usrid>"; the "_" is added separately
     * when a value is built or parsed.
     */
    private final static String GROUP_PREFIX = "$group$";

    /**
     * Menu node type that getFormsFromMenu descends into unless its meta marks it as a group.
     */
    private final static String FOLDER = "folder";

    /**
     * Used for startsWith tests; ROLE_PREFIX2 below includes the separator and is used for
     * substring offsets.
     */
    private final static String ROLE_PREFIX = "$role$";

    private final static String ROLE_PREFIX2 = "$role$_";

    /**
     * Works out whose report rights changed: every user who references the role or group, or just
     * the named user for any other type. For each of them it gathers form keys with send set and
     * organisation codes, then PUTs the list to the shell. It returns false without calling the
     * shell when nobody is affected, and true once the call succeeds. A null body is treated as
     * success; a non-zero result code throws DataSaveException with the shell's message. A role or
     * group name absent from the user table makes get(0) throw IndexOutOfBoundsException.
     */
    public Boolean changeReportsAccess(String userName, String userType) throws MenuFileNotFoundException, MenuFileException, MenuTransformException, DataSaveException {

        List<ReportAccessDto> reportAccessDtoList = new ArrayList<>();

        List<String> userNameList = new ArrayList<>();

        if (userType.equalsIgnoreCase(ROLE)) {
            // Users whose form rows carry the formname "$role$_<usrid>" of this role.
            userNameList = eloUsersAccessRepository.getUsersByFormname(ROLE_PREFIX2 + eloUsersRepository.findByUsrnameIgnoreCase(userName).get(0).getUsrid());
        } else if (userType.equalsIgnoreCase(GROUP)) {
            // Same "$group$_<usrid>" form that String.join builds elsewhere.
            userNameList = eloUsersOrgAccessRepository.getUsersByBik(GROUP_PREFIX + "_" + eloUsersRepository.findByUsrnameIgnoreCase(userName).get(0).getUsrid());
        } else {
            userNameList.add(userName);
        }

        for (String name : userNameList) {

            // For a named user the forms already include those inherited through roles, so
            // inherited send rights reach the shell too.
            List<UserRoleGroupInfo> userFormList = getUserRoleGroupInfoList(name, true);
            List<String> formCodes = new ArrayList<>();

            if (!userFormList.isEmpty()) {

                // Only the first entry is used when several rows share the name ignoring case.
                for (FormAccessItem item : userFormList.get(0).getForms()) {

                    if (item.getSend() == 1) {

                        formCodes.add(item.getKey());

                    }
                }
            }

            // Round-trip through a HashSet removes repeated keys from role inheritance; the order
            // of formCodes is not kept.
            Set<String> set = new HashSet<>(formCodes);

            formCodes.clear();
            formCodes.addAll(set);

            List<UserRoleGroupInfo> userOrgList = getUserRoleGroupInfoList(name, false);
            List<String> bics = new ArrayList<>();

            if (!userOrgList.isEmpty()) {
                for (Integer item : userOrgList.get(0).getOrgs()) {
                    bics.add(Integer.toString(item));
                }
                // Only the direct organisations of each group are added; group pointers inside
                // that group are not followed here. The contains test keeps each code once.
                for (GroupInfo item : userOrgList.get(0).getGroups()) {
                    List<UserRoleGroupInfo> groupOrgList = getUserRoleGroupInfoList(item.getName(), false);
                    for (Integer item2 : groupOrgList.get(0).getOrgs()) {
                        if (!bics.contains(Integer.toString(item2))) {
                            bics.add(Integer.toString(item2));
                        }
                    }
                }
            }

            // One DTO per affected user: name, form keys, organisation codes and a null last
            // field.
            reportAccessDtoList.add(new ReportAccessDto(name, formCodes, bics, null));
        }

        log.info("changeReportsAccess: reportAccessDtoList '{}'", reportAccessDtoList);

        if (reportAccessDtoList.isEmpty()) {
            return false;
        }

        URI uri = configService.makeShellUri("/report-reestr-api/change-reports-access");

        log.trace("changeReportsAccess: uri '{}'", uri);

        HttpHeaders headers = new HttpHeaders();
        HttpEntity<List<ReportAccessDto>> request = new HttpEntity<>(reportAccessDtoList, headers);
        // PUT with empty headers through the security service's template; only the body is read.
        Result result = securityService.getRestTemplate().exchange(
                uri,
                HttpMethod.PUT,
                request,
                Result.class).getBody();
        log.trace("changeReportsAccess: result '{}'", result);

        if (result != null && result.getResultCode() != 0) {
            throw new DataSaveException(result.getMessage());
        }

        return true;
    }

    /**
     * Replaces a user's, role's or group's form rights with the given forms plus role pointers,
     * which carry zero rights. Every name is resolved before anything is deleted, so a missing
     * target or role ends the logged action with an error and throws UserNotFoundException while
     * the old rows stay. A storage failure ends the action with an error and throws
     * DataSaveException. A failure pushing report rights to the shell is only logged as an event,
     * and the action still ends as executed.
     */
    public void updateUsersAccess(UserRoleGroupInfo userRoleInfo) throws UserNotFoundException, LogActionBeginException, DataSaveException, MenuFileNotFoundException, MenuFileException, MenuTransformException {

        log.debug("updateUsersAccess: userRoleInfo '{}'", userRoleInfo);

        // The returned id ties the events and the closing logActionEnd together; each exit path
        // below ends this action.
        Long actionId = loggerService.logActionBegin(PluginActions.PSD_ACCESS_CHANGE, String.format("Обновление списка форм отчетности, назначенных пользователю/группе %s", userRoleInfo.getName()));

        List<EloUsersAccess> eloUsersAccess = new ArrayList<>();

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(userRoleInfo.getName());

        if (eloUsers.isEmpty()) {
            String info = String.format("Пользователь %s не найден!", userRoleInfo.getName());
            loggerService.logActionEnd(actionId, info, ActionStates.ACTION_ERROR);
            throw new UserNotFoundException(info);
        }

        // First match by name ignoring case; other rows with the same name are left alone.
        int userid = eloUsers.get(0).getUsrid();

        for (FormAccessItem item : userRoleInfo.getForms()) {
            eloUsersAccess.add(new EloUsersAccess(userid, item.getKey(), 1, item.getAccess(), item.getSend()));
        }

        for (GroupInfo item : userRoleInfo.getRoles()) {
            eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(item.getName());
            if (eloUsers.isEmpty()) {
                String info = String.format("Группа %s не найдена!", item.getName());
                loggerService.logActionEnd(actionId, info, ActionStates.ACTION_ERROR);
                throw new UserNotFoundException(info);
            }
            // A role reference is stored as formname "$role$_<usrid>" with both right flags 0;
            // only the referenced role's own rows grant rights.
            eloUsersAccess.add(new EloUsersAccess(userid, String.join("_", ROLE_PREFIX, Integer.toString(eloUsers.get(0).getUsrid())), 1, 0, 0));
        }

        boolean result;

        try {
            // Delete before save makes the new list a full replacement; an empty forms and roles
            // list leaves the target with no form rows.
            eloUsersAccessRepository.deleteByUserid(userid);
            eloUsersAccessRepository.saveAll(eloUsersAccess);
        } catch (Exception e) {
            loggerService.logActionEnd(actionId, "Ошибка сохранения изменений в БД. " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new DataSaveException(e.getMessage());
        }

        try {
            // The type decides the fan-out: "role" refreshes every member, any other value only
            // this name.
            result = changeReportsAccess(userRoleInfo.getName(), userRoleInfo.getType());
        } catch (Exception e) {
            String msg = String.format("Ошибка при обновлении прав доступа пользователей к отчетам в оболочке. %s", e.getMessage());
            log.error(msg);
            loggerService.logEvent(actionId, msg, this.getClass().getName(), EventStates.ACTION_ERROR);
            result = false;
        }

        if (result) {
            loggerService.logEvent(actionId, "Обновление прав доступа пользователей к отчетам в оболочке", this.getClass().getName(), EventStates.EXECUTED);
        }

        loggerService.logActionEnd(actionId, String.format("Список форм отчетности, назначенных пользователю/группе %s обновлен", userRoleInfo.getName()), ActionStates.EXECUTED);
    }

    /**
     * Same flow as updateUsersAccess, applied to organisation rows: codes are stored as
     * Integer.toString values and group references as "$group$_<usrid>". All names are resolved
     * before the old rows are deleted. A missing name throws UserNotFoundException, a storage
     * failure throws DataSaveException, and a shell failure is only logged.
     */
    public void updateUsersOrgAccess(UserRoleGroupInfo userRoleInfo) throws UserNotFoundException, LogActionBeginException, DataSaveException, MenuFileNotFoundException, MenuFileException, MenuTransformException {

        log.debug("updateUsersOrgAccess: userRoleInfo '{}'", userRoleInfo);

        Long actionId = loggerService.logActionBegin(PluginActions.PSD_ACCESS_CHANGE, String.format("Обновление списка организаций, назначенных пользователю/группе %s", userRoleInfo.getName()));

        List<EloUsersOrgAccess> eloUsersOrgAccess = new ArrayList<>();

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(userRoleInfo.getName());

        if (eloUsers.isEmpty()) {
            String info = String.format("Пользователь %s не найден!", userRoleInfo.getName());
            loggerService.logActionEnd(actionId, info, ActionStates.ACTION_ERROR);
            throw new UserNotFoundException(info);
        }

        int userid = eloUsers.get(0).getUsrid();

        for (Integer item : userRoleInfo.getOrgs()) {
            eloUsersOrgAccess.add(new EloUsersOrgAccess(userid, Integer.toString(item)));
        }

        for (GroupInfo item : userRoleInfo.getGroups()) {
            eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(item.getName());
            if (eloUsers.isEmpty()) {
                String info = String.format("Группа %s не найдена!", item.getName());
                loggerService.logActionEnd(actionId, info, ActionStates.ACTION_ERROR);
                throw new UserNotFoundException(info);
            }
            eloUsersOrgAccess.add(new EloUsersOrgAccess(userid, String.join("_", GROUP_PREFIX, Integer.toString(eloUsers.get(0).getUsrid()))));
        }

        boolean result;

        try {
            // Delete then save replaces the whole set; an empty list leaves no rows, which
            // checkOrgAccess treats as unrestricted.
            eloUsersOrgAccessRepository.deleteByUserid(userid);
            eloUsersOrgAccessRepository.saveAll(eloUsersOrgAccess);
        } catch (Exception e) {
            loggerService.logActionEnd(actionId, "Ошибка сохранения изменений в БД. " + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new DataSaveException(e.getMessage());
        }

        try {
            result = changeReportsAccess(userRoleInfo.getName(), userRoleInfo.getType());
        } catch (Exception e) {
            String msg = String.format("Ошибка при обновлении прав доступа пользователей к отчетам в оболочке. %s", e.getMessage());
            log.error(msg);
            loggerService.logEvent(actionId, msg,  this.getClass().getName(), EventStates.ACTION_ERROR);
            result = false;
        }

        if (result) {
            loggerService.logEvent(actionId, "Обновление прав доступа пользователей к отчетам в оболочке", this.getClass().getName(), EventStates.EXECUTED);
        }

        loggerService.logActionEnd(actionId, String.format("Список организаций, назначенных пользователю/группе %s обновлен", userRoleInfo.getName()), ActionStates.EXECUTED);
    }

    /**
     * Resolves the current user through getUser, with the side effects that call has, and checks
     * that user's name.
     */
    public FormAccessItem checkFormAccess(String formcode) {
        return checkFormAccess(getUser().getName(), formcode);
    }

    /**
     * Collects the user's direct form rows, the rows of each referenced role, and the rows of
     * roles those roles reference; rows at that third level are added as they are, without
     * following pointers. The result is the maximum of each flag over every entry whose key equals
     * formcode exactly. For example, a direct (1,0,0) and an inherited (0,1,1) give (1,1,1). An
     * unknown user, a user with no rows, or no matching key gives all zeros.
     */
    public FormAccessItem checkFormAccess(String username, String formcode) {

        log.debug("checkFormAccess: username '{}' formcode '{}'", username, formcode);

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(username);

        if (eloUsers.isEmpty()) {
            return new FormAccessItem(formcode, 0, 0, 0);
        }

        List<EloUsersAccess> eua = formService.findByUseridOrderByFormname(eloUsers.get(0).getUsrid());

        if (!eua.isEmpty()) {

            List<FormAccessItem> forms = new ArrayList<>();

            for (EloUsersAccess element : eua) {
                if (!element.getFormname().startsWith(ROLE_PREFIX)) {
                    forms.add(new FormAccessItem(element.getFormname(), element.getDi(), element.getDs(), element.getDd()));
                } else {
                    // "$role$_7" parses to 7; a non-numeric tail throws NumberFormatException.
                    int userid = Integer.parseInt(element.getFormname().substring(ROLE_PREFIX2.length()));
                    List<EloUsersAccess> eua2 = formService.findByUseridOrderByFormname(userid);
                    for (EloUsersAccess element2 : eua2) {
                        if (!element2.getFormname().startsWith(ROLE_PREFIX)) {
                            forms.add(new FormAccessItem(element2.getFormname(), element2.getDi(), element2.getDs(), element2.getDd()));
                        } else {
                            List<EloUsersAccess> eua3 = formService.findByUseridOrderByFormname(Integer.parseInt(element2.getFormname().substring(ROLE_PREFIX2.length())));
                            for (EloUsersAccess element3 : eua3) {
                                forms.add(new FormAccessItem(element3.getFormname(), element3.getDi(), element3.getDs(), element3.getDd()));
                            }
                        }
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            for (FormAccessItem form: forms) {
                sb.append(form.toString()).append(", ");
            }
            log.debug("checkFormAccess: forms '{}'", sb);

            FormAccessItem formAccessItem = new FormAccessItem(formcode, 0, 0, 0);

            // Comparison is case-sensitive, and a key appearing several times widens the rights
            // instead of replacing them.
            for (FormAccessItem form: forms) {
                if (form.getKey().equals(formcode)) {
                    formAccessItem = new FormAccessItem(formcode,
                            Math.max(form.getAccess(), formAccessItem.getAccess()),
                            Math.max(form.getView(), formAccessItem.getView()),
                            Math.max(form.getSend(), formAccessItem.getSend()));
                    log.debug("checkFormAccess: formAccessItem '{}'", formAccessItem);
                }
            }

            return formAccessItem;
        } else {
            return new FormAccessItem(formcode, 0, 0, 0);
        }

    }

    /**
     * Names are unique across users, roles and groups ignoring case, because they share one table;
     * a clash throws UserOrGroupAlreadyExistsException. The new id is the current maximum plus
     * one, or 1 for an empty table, and ibdArx is 3. For example, with a maximum of 41 a new role
     * gets usrid 42, and its description row gets the key "$role$_42" with code ROLE_NAME. The
     * description may be null.
     */
    public void addRoleOrGroupInDb(GroupInfo groupInfo, boolean isGroup) throws UserOrGroupAlreadyExistsException {

        log.debug("addRoleOrGroupInDb: groupInfo '{}'", groupInfo);

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(groupInfo.getName());

        if (!eloUsers.isEmpty()) {
            log.debug("addGroupInDb: usrid '{}'", eloUsers.get(0).getUsrid());
            throw new UserOrGroupAlreadyExistsException(String.format("Группа %s уже существует!", groupInfo.getName()));
        }

        int userid = 0;
        // Skips getMaxUserId when the table is empty so that the first id becomes 1.
        if (eloUsersRepository.count() != 0) {
            userid = eloUsersRepository.getMaxUserId();
        }
        userid++;

        eloUsersRepository.save(new EloUsers(groupInfo.getName(), isGroup ? GROUP : ROLE, userid, new Date(), 3));

        ldvAddInfoRepository.save(new LdvAddInfo(String.join("_", isGroup ? GROUP_PREFIX : ROLE_PREFIX, Integer.toString(userid)), isGroup ? GROUP_NAME_PREFIX : ROLE_NAME, groupInfo.getDescription()));
    }

    /**
     * Looks the name up with exact case, unlike the add methods, and does nothing when no row
     * matches. For a group it removes every organisation row that points at it and the group's own
     * rows; for a role it removes the form rows that point at it and its own rows. Then the
     * description row and the entity row go. Only the first matching row is removed.
     */
    public void deleteRoleOrGroupFromDb(String groupName, boolean isGroup) {

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrname(groupName);

        if (!eloUsers.isEmpty()) {

            int userid = eloUsers.get(0).getUsrid();

            String unicode = String.join("_", isGroup ? GROUP_PREFIX : ROLE_PREFIX, Integer.toString(userid));

            log.debug("deleteGroupFromDb: usrid '{}' unicode '{}'", userid, unicode);

            if (isGroup) {
                eloUsersOrgAccessRepository.deleteByBik(unicode);
                eloUsersOrgAccessRepository.deleteByUserid(userid);
            } else {
                eloUsersAccessRepository.deleteByFormname(unicode);
                eloUsersAccessRepository.deleteByUserid(userid);
            }

            ldvAddInfoRepository.deleteByUnicodeAndCode(unicode, isGroup ? GROUP_NAME_PREFIX : ROLE_NAME);

            eloUsersRepository.deleteByUsrid(userid);
        }

    }

    /**
     * Inserts a plain user with usrpwd "user" and ibdArx 1, using the same max-plus-one id rule.
     * It throws UserOrGroupAlreadyExistsException when the name exists ignoring case, which
     * getUser relies on to notify only once.
     */
    public void addUserInDb(String userName) throws UserOrGroupAlreadyExistsException {

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(userName);

        if (!eloUsers.isEmpty()) {
            throw new UserOrGroupAlreadyExistsException(String.format("Пользователь %s уже существует!", userName));
        }

        int userid = 0;
        if (eloUsersRepository.count() != 0) {
            userid = eloUsersRepository.getMaxUserId();
        }
        userid++;

        eloUsersRepository.save(new EloUsers(userName, "user", userid, new Date(), 1));

        log.info("addUserInDb: В таблицу elo_users добавлен новый пользователь '{}'", userName);
    }

    /**
     * Exact-case lookup; removes the first matching user's form and organisation rows and then the
     * user row, and does nothing when the name is absent.
     */
    public void deleteUserFromDb(String userName) {

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrname(userName);

        if (!eloUsers.isEmpty()) {

            int userid = eloUsers.get(0).getUsrid();

            eloUsersAccessRepository.deleteByUserid(userid);

            eloUsersOrgAccessRepository.deleteByUserid(userid);

            eloUsersRepository.deleteByUsrid(userid);

            log.info("deleteUserFromDb: Из таблицы elo_user удален пользователь '{}'", userName);
        }
    }

    /**
     * Runs the per-name pruning for each name that getDuplicatedUserList reports.
     */
    public void deleteAllUserDuplicatesFromDb() {

        List<String> users = eloUsersRepository.getDuplicatedUserList();

        for (String userName : users) {
            deleteUserDuplicatesFromDb(userName);
        }
    }

    /**
     * Keeps the first row in the date ordering and deletes every later row with its form and
     * organisation rights. For example, three rows named "ivanov" leave only the first. A name
     * with zero or one row is left untouched.
     */
    public void deleteUserDuplicatesFromDb(String userName) {

        List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCaseOrderByDate(userName);


        if (!eloUsers.isEmpty() && eloUsers.size() > 1) {

            for (int i = 1;  i < eloUsers.size(); i++) {

                int userid = eloUsers.get(i).getUsrid();

                eloUsersAccessRepository.deleteByUserid(userid);

                eloUsersOrgAccessRepository.deleteByUserid(userid);

                eloUsersRepository.deleteByUsrid(userid);

                log.info("deleteUserFromDb: Из таблицы elo_user удален пользователь '{}'", eloUsers.get(i).getUsrname());
            }
        }
    }

    public List<String> getUserListFromDB() {
        return eloUsersRepository.getUserList();
    }

    public List<String> getUsersAndGroupsFromDB() {
        return eloUsersRepository.getUsersAndGroups();
    }

    /**
     * Mode null, SINGLEUSER mode, ROOT and ADMIN pass without a lookup; anyone else needs a
     * non-zero access flag on formcode. getUser runs again inside checkFormAccess and for the
     * error message, each time with its table side effects.
     */
    public void checkUserRights(String formcode) throws AccessDeniedException {

        UserInfo userInfo = getUser();

        log.debug("checkUserRights: formcode '{}' userInfo.mode() '{}' userInfo.type() '{}'",
                formcode,
                userInfo.getMode(),
                userInfo.getType());

        if (!(userInfo.getMode() == null ||
                userInfo.getMode().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ROOT.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ADMIN.toString()))) {

            if (checkFormAccess(formcode).getAccess() == 0) {

                throw new AccessDeniedException(String.format("Пользователь %s не имеет прав на работу с данными по форме %s (внутренний код %s)!",
                        getUser().getName(),
                        eloOkudRepository.getFormOkud(formcode),
                        formcode)
                );
            }
        }

    }

    /**
     * Same exemptions as the single-argument check, plus CONTROL and ASYNC_CONTROL for everyone.
     * For other functions the required flag depends on the function: PRINT, MAKEXML and CALCGR
     * need view, all others need access. For example, TRANSFORM with access 0 and view 1 is
     * refused, while PRINT with the same rights passes.
     */
    public void checkUserRights(String formcode, Function function) throws AccessDeniedException {

        UserInfo userInfo = getUser();

        log.debug("checkUserRights: formcode '{}' userInfo.mode() '{}' userInfo.type() '{}' function '{}'",
                formcode,
                userInfo.getMode(),
                userInfo.getType(),
                function);

        if (!(userInfo.getMode() == null ||
                function.equals(Function.CONTROL) ||
                function.equals(Function.ASYNC_CONTROL) ||
                userInfo.getMode().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ROOT.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ADMIN.toString()))) {

            // The ternary picks which flag must be non-zero; the chosen flag being 0 leads to the
            // AccessDeniedException.
            if (! (function.equals(Function.PRINT) ||
                    function.equals(Function.MAKEXML) ||
                    function.equals(Function.CALCGR)) ?
                    checkFormAccess(formcode).getAccess() == 0 :
                    checkFormAccess(formcode).getView() == 0) {

                throw new AccessDeniedException(String.format("Пользователь %s не имеет прав на работу с данными по форме %s (внутренний код %s)!",
                        getUser().getName(),
                        eloOkudRepository.getFormOkud(formcode),
                        formcode)
                );
            }
        }
    }

    /**
     * When formcode differs from elocode ignoring case, formcode must be a key in the code map
     * built for elocode at repdate; otherwise it is refused. In both cases the rights are then
     * checked on elocode, not on formcode. The CONTROL exemption applies only inside that nested
     * call, so the code map test still runs for control functions.
     */
    public void checkUserRights(String formcode, Function function, String elocode, String repdate) throws AccessDeniedException, TemplateTransformException, MetaDataNotFoundException, TemplateNotFoundException {

        UserInfo userInfo = getUser();

        log.trace("checkUserRights: formcode '{}' function '{}' elocode '{}' repdate '{}' ",
                formcode,
                function,
                elocode,
                repdate);

        if (!(userInfo.getMode() == null ||
                userInfo.getMode().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ROOT.toString()) ||
                userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ADMIN.toString()))) {

            if (!formcode.equalsIgnoreCase(elocode)) {
                Map<String, Map> dataMap = formLoadService.getCodeMap(new FormReq(elocode, DateUtil.toDate(repdate), 0, null));
                if (!dataMap.containsKey(formcode)) {
                    throw new AccessDeniedException(String.format("Пользователь %s не имеет прав на работу с данными по форме %s (внутренний код %s)!",
                            getUser().getName(),
                            eloOkudRepository.getFormOkud(formcode),
                            formcode)
                    );
                }
                checkUserRights(elocode, function);
            } else {
                checkUserRights(elocode, function);
            }
        }
    }

    /**
     * Empty list when the plugin parameters cannot be read; the error is logged.
     */
    public List<Bank> getBanks() {
        List<Bank> banks = new ArrayList<>();
        PluginParams pluginParams = paramsService.getPluginParams();
        if (pluginParams == null) {
            log.error("Не удалось получить параметры расширения!");
        } else {
            banks = pluginParams.getBanks();
        }
        log.debug("getBanks: banks '{}'", banks);
        return banks;
    }

    /**
     * Returns the fname of the first bank with an equal code, or null when none matches.
     */
    public String getBankName(int bik) {

        List<Bank> banks = getBanks();

        for (Bank bank : banks) {
            if (bank.getBik() == bik) {
                return bank.getFname();
            }
        }
        return null;
    }

    /**
     * Null name: the given user's own organisation rights are checked.
     */
    public boolean checkOrgAccess(int bik, UserInfo userInfo) {
        return checkOrgAccess(bik, null, userInfo);
    }

    /**
     * The named user's rights are checked, with getUser supplying the caller for the exemption
     * test.
     */
    public boolean checkOrgAccess(int bik, String name) {
        return checkOrgAccess(bik, name, getUser());
    }

    /**
     * The check runs when a name other than the caller's is given, or when the mode is set and is
     * neither SINGLEUSER nor ROOT; ADMIN is not exempt here. It returns true when the user is not
     * in the table or has no organisation rows, since no rows mean no limit. Otherwise it gathers
     * direct codes, codes of referenced groups and codes of groups those reference; deeper group
     * pointers are skipped. For example, rows "7702" and "$group$_5", where group 5 holds "4401",
     * give [7702, 4401], so bik 4401 returns true.
     */
    public Boolean checkOrgAccess(int bik, String name, UserInfo userInfo) {

        log.trace("checkOrgAccess: bik '{}' name '{}'", bik, name);

        String username = name != null ? name : userInfo.getName();

        // Checking another user by name ignores the caller's mode and role, so a SINGLEUSER or
        // ROOT caller still gets a real lookup for someone else.
        if ((name != null && !userInfo.getName().equalsIgnoreCase(name)) ||
                (userInfo.getMode() != null &&
                        !userInfo.getMode().equalsIgnoreCase(DELTA_AUTHENTICATION_TYPE.SINGLEUSER.toString()) &&
                        !userInfo.getType().equalsIgnoreCase(OKO_USER_ROLE.ROOT.toString()))
        ) {
            List<EloUsers> eloUsers = eloUsersRepository.findByUsrnameIgnoreCase(username);

            if (eloUsers.isEmpty()) {
                return true;
            }

            List<EloUsersOrgAccess> euoa = eloUsersOrgAccessRepository.findByUseridOrderByBik(eloUsers.get(0).getUsrid());

            if (euoa.isEmpty()) {
                return true;
            }

            List<String> orgs = new ArrayList<>();

            for (EloUsersOrgAccess element : euoa) {
                if (!element.getBik().startsWith(GROUP_PREFIX)) {
                    orgs.add(element.getBik());
                } else {
                    // skip the "_" separator after the prefix
                    int userid = Integer.parseInt(element.getBik().substring(GROUP_PREFIX.length() + 1));
                    List<EloUsersOrgAccess> euoa2 = eloUsersOrgAccessRepository.findByUseridOrderByBik(userid);
                    for (EloUsersOrgAccess element2 : euoa2) {
                        if (!element2.getBik().startsWith(GROUP_PREFIX)) {
                            orgs.add(element2.getBik());
                        } else {
                            List<EloUsersOrgAccess> euoa3 = eloUsersOrgAccessRepository.findByUseridOrderByBik(Integer.parseInt(element2.getBik().substring(GROUP_PREFIX.length() + 1)));
                            for (EloUsersOrgAccess element3: euoa3) {
                                if (!element3.getBik().startsWith(GROUP_PREFIX)) {
                                    orgs.add(element3.getBik());
                                }
                            }
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String org: orgs) {
                sb.append(org).append(", ");
            }
            log.debug("checkOrgAccess: orgs '{}'", sb);

            for (String org : orgs) {
                // bik is boxed to Integer and compared numerically, so a stored "0123" matches bik
                // 123; a non-numeric code throws NumberFormatException.
                if (Integer.valueOf(org).equals(bik)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Matrix over all forms named in the access table.
     */
    public List<FormAccessInfo> getUserRigths() {
        return getUserRigths(null);
    }

    /**
     * For each form, users get access 2 when their di flag is set, otherwise 1 when ds is set,
     * otherwise 0, and send 1 when dd is set. Each flag counts when it is on the user's own row or
     * on a role the user references one level deep. Every user from getUserList gets an entry,
     * even with no rights. Forms whose OKUD lookup returns null are dropped, and the result is
     * sorted by OKUD. The elapsed milliseconds are logged as a time of day, for example 1500 ms as
     * 00:00:01.500.
     */
    public List<FormAccessInfo> getUserRigths(String formcode) {

        long start = System.currentTimeMillis();

        List<String> forms = new ArrayList<>();

        if (formcode == null) {
            forms = eloUsersAccessRepository.getFormList();
        } else {
            forms.add(formcode);
        }

        List<String> users = eloUsersRepository.getUserList();

        long finish = System.currentTimeMillis();

        log.info("Построение матрицы доступа к формам. Время выборки данных: {}",
                LocalTime.ofNanoOfDay((finish - start) * 1000000L).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));

        List<FormAccessInfo> accessInfoList = new ArrayList<>();

        for (String form : forms) {

            List<String> diUserList = eloUsersAccessRepository.getUsersByFormnameAndDi(form, 1);
            List<Integer> diGroupList = eloUsersAccessRepository.getGroupsByFormnameAndDi(form, 1);
            List<String> ddUserList = eloUsersAccessRepository.getUsersByFormnameAndDd(form, 1);
            List<Integer> ddGroupList = eloUsersAccessRepository.getGroupsByFormnameAndDd(form, 1);

            // Role ids with di set expand to the users whose formname is "$role$_<id>"; for
            // example, user A referencing role 12, which has di on form F, gets access 2 on F.
            for (Integer group : diGroupList) {
                List<String> diUserListPlus = eloUsersAccessRepository.getUsersByFormname(ROLE_PREFIX2 + group);
                for (String user : diUserListPlus) {
                    diUserList.add(user);
                }
            }

            for (Integer group : ddGroupList) {
                List<String> ddUserListPlus = eloUsersAccessRepository.getUsersByFormname(ROLE_PREFIX2 + group);
                for (String user : ddUserListPlus) {
                    ddUserList.add(user);
                }
            }

            List<String> dsUserList = eloUsersAccessRepository.getUsersByFormnameAndDs(form, 1);
            List<Integer> dsGroupList = eloUsersAccessRepository.getGroupsByFormnameAndDs(form, 1);

            for (Integer group : dsGroupList) {
                List<String> dsUserListPlus = eloUsersAccessRepository.getUsersByFormname(ROLE_PREFIX2 + group);
                for (String user : dsUserListPlus) {
                    dsUserList.add(user);
                }
            }

            List<FormAccess> formAccessList = new ArrayList<>();

            for (String user : users) {

                int access = 0;
                // ds is tested first so that a user with both ds and di ends with 2.
                if (dsUserList.contains(user)) {
                    access = 1;
                }
                if (diUserList.contains(user)) {
                    access = 2;
                }

                FormAccess formAccess = new FormAccess(
                        user,
                        access,
                        ddUserList.contains(user) ? 1 : 0

                );
                formAccessList.add(formAccess);
            }

            String okud = eloOkudRepository.getFormOkud(form);

            if (okud != null) {
                FormAccessInfo accessInfo = new FormAccessInfo(
                        form,
                        okud,
                        formAccessList
                );
                accessInfoList.add(accessInfo);
            }
        }

        finish = System.currentTimeMillis();

        accessInfoList.sort(Comparator.comparing(FormAccessInfo::getFormOkud));

        log.info("Построение матрицы доступа к формам. Общее время обработки: {}",
                LocalTime.ofNanoOfDay((finish - start) * 1000000L).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));

        return accessInfoList;
    }

    public List<EloUsers> getEloUsers() {
        return eloUsersRepository.findAll();
    }

    public List<EloUsersAccess> getEloUsersAccess() {
        return formService.getUsersAccess();
    }

    public List<LdvAddInfo> getLdvAddInfo() {
        return ldvAddInfoRepository.findAllRolesAndGroups();
    }

    /**
     * Creates each exported user, role or group, skipping existing names with a warning, then
     * replaces its form and organisation rights from the entries with the same exact name. A
     * role's or group's description is found by the exported key "$<usrpwd>$_<exported usrid>",
     * while the new row gets a fresh id. Rights refer to roles and groups by name, so the id
     * change does not break them. The users list of accessRightsInfo is sorted in place. Each
     * applied entry also triggers a shell push through the update methods. A DataSaveException
     * stops the import partway.
     */
    public void importJsonInDb(AccessRightsInfo accessRightsInfo) throws DataSaveException, LogActionBeginException, MenuFileNotFoundException, MenuFileException, MenuTransformException {

        // Roles and groups first, so that the rights of the users that name them find them (the
        // export lists users first).
        accessRightsInfo.getUsers().sort(Comparator.comparing(user -> user.getUsrpwd().equals("user")));
        // Boolean ordering puts false first, so non-user entries run before users; List.sort is
        // stable, so the exported order holds within each kind.
        for (EloUsers user : accessRightsInfo.getUsers()) {
            try {
                if (user.getUsrpwd().equals("user")) {
                    addUserInDb(user.getUsrname());
                } else {
                    List<LdvAddInfo> addInfoList = new ArrayList<>();
                    if (accessRightsInfo.getAddInfo() != null) {
                        addInfoList = accessRightsInfo.getAddInfo().stream()
                                .filter(item -> item.getUnicode().equals("$" + user.getUsrpwd() + "$_" + user.getUsrid()))
                                .collect(Collectors.toList());
                    }
                    addRoleOrGroupInDb(new GroupInfo(user.getUsrname(), !addInfoList.isEmpty() ? addInfoList.get(0).getVol() : null), user.getUsrpwd().equals("group"));
                }
            } catch (UserOrGroupAlreadyExistsException e) {
                log.warn("Пользователь/группа '{}' уже существует", user.getUsrname());
            }

            List<UserRoleGroupInfo> userRoleGroupInfoList = new ArrayList<>();
            if (accessRightsInfo.getFormAccess() != null) {
                userRoleGroupInfoList = accessRightsInfo.getFormAccess().stream()
                        .filter(item -> item.getName().equals(user.getUsrname()))
                        .collect(Collectors.toList());
            }
            if (!userRoleGroupInfoList.isEmpty()) {
                try {
                    // Only the first entry with the name is applied; a missing target or
                    // referenced role is logged and skipped.
                    updateUsersAccess(userRoleGroupInfoList.get(0));
                } catch (UserNotFoundException e) {
                    log.warn("Пользователь/группа '{}' не найдена", user.getUsrname());
                }
            }

            userRoleGroupInfoList = new ArrayList<>();
            if (accessRightsInfo.getOrgsAccess() != null) {
                userRoleGroupInfoList = accessRightsInfo.getOrgsAccess().stream()
                        .filter(item -> item.getName().equals(user.getUsrname()))
                        .collect(Collectors.toList());
            }
            if (!userRoleGroupInfoList.isEmpty()) {
                try {
                    updateUsersOrgAccess(userRoleGroupInfoList.get(0));
                } catch (UserNotFoundException e) {
                    log.warn("Пользователь/группа '{}' не найдена", user.getUsrname());
                }
            }
        }
    }

    /**
     * Parses the menu text as a JSON array of nodes and fills in their OKUD codes. It then walks
     * at most three levels, taking "form" nodes and folders whose meta group is "yes" (any case)
     * as one FormInfo each. Other nodes with content are descended into, so a group folder's
     * children are never listed separately. Nodes at the third level that are not taken are
     * ignored.
     */
    public List<FormInfo> getFormsFromMenu() throws MenuFileNotFoundException, MenuFileException, MenuTransformException {

        String menu = menuService.getMenuFileXml(false);

        ReportForms[] forms = menuService.fillFormOkud(new Gson().fromJson(menu, ReportForms[].class));

        List<FormInfo> formInfoList = new ArrayList<>();

        for (ReportForms form : forms) {
            if (form.getType().equals("form") || (form.getType().equals(FOLDER) && form.getMeta().getGroup() != null && form.getMeta().getGroup().equalsIgnoreCase("yes"))) {
                formInfoList.add(new FormInfo(form.getMeta().getName(), form.getMeta().getCaption(), form.getMeta().getOkud()));
            } else {
                if (form.getType().equals("form")) {

                }
                if (form.getContent() != null) {
                    for (ReportForms form2 : form.getContent()) {
                        if (form2.getType().equals("form") || (form2.getType().equals(FOLDER) && form2.getMeta().getGroup() != null && form2.getMeta().getGroup().equalsIgnoreCase("yes"))) {
                            formInfoList.add(new FormInfo(form2.getMeta().getName(), form2.getMeta().getCaption(), form2.getMeta().getOkud()));
                        } else {
                            if (form2.getType().equals("form")) {

                            }
                            if (form2.getContent() != null) {
                                for (ReportForms form3 : form2.getContent()) {
                                    if (form3.getType().equals("form") || (form3.getType().equals(FOLDER) && form3.getMeta().getGroup() != null && form3.getMeta().getGroup().equalsIgnoreCase("yes"))) {
                                        formInfoList.add(new FormInfo(form3.getMeta().getName(), form3.getMeta().getCaption(), form3.getMeta().getOkud()));
                                    } else {
                                        if (form3.getType().equals("form")) {

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return formInfoList;
    }

    /**
     * Lists users who may work with formcode and who have send set on it. Access 1 or 2 counts, so
     * view alone is enough. They must also have access to the organisation bik through
     * checkOrgAccess, which runs getUser once per listed user. The matrix covers every user in the
     * table, so users with no rights are filtered out here.
     */
    public String[] getUserList(String formcode, int bik) {

        log.info("getUserList: formcode '{}' bik '{}'", formcode, bik);

        List<String> userList = new ArrayList<>();

        List<FormAccessInfo> formAccessInfoList = getUserRigths(formcode);

        for (FormAccessInfo formAccessInfo : formAccessInfoList) {
            for (FormAccess formAccess : formAccessInfo.getFormAccess()) {
                if (formAccess.getAccess() >= 1 && formAccess.getSend() == 1 && checkOrgAccess(bik, formAccess.getUserName())) {
                    userList.add(formAccess.getUserName());
                }
            }
        }

        log.info("getUserList: userList '{}'", userList);

        return userList.toArray(new String[0]);
    }

    /**
     * Deletes organisation rows whose numeric code is not among the banks in the plugin profile,
     * keeping group pointers, and returns the codes removed. The string compare works because
     * codes are stored with Integer.toString. It returns an empty list when no codes are stored or
     * when the profile cannot be read, in which case it logs a warning.
     */
    public List<String> removeOrgFromDb() {

        List<String> orgList = eloUsersOrgAccessRepository.getDistinctBik();

        List<String> removedOrgList = new ArrayList<>();

        if (!orgList.isEmpty()) {

            PluginParams pluginParams = paramsService.getPluginParams();

            List<String> bikList = new ArrayList<>();

            if (pluginParams != null) {
                List<Bank> banks = pluginParams.getBanks();

                for (Bank bank : banks) {
                    bikList.add(bank.getBik().toString());
                }

                log.trace("removeOrgFromDb: orgList '{}' bikList '{}'", orgList, bikList);

                for (String org : orgList) {
                    if (!org.startsWith(GROUP_PREFIX)) {
                        if (!bikList.contains(org)) {
                            log.info(String.format("Удаление ссылок на организацию %s", org));
                            eloUsersOrgAccessRepository.deleteByBik(org);
                            removedOrgList.add(org);
                        }
                    }
                }
            } else {
                log.warn("Не удалось получить параметры расширения из профиля");
            }

        }

        return removedOrgList;
    }
}
