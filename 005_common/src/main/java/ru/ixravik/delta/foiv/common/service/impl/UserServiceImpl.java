/*
 * Builds the current user's identity and role, and adds operators to the users table. In LDAP mode
 * the data comes from the JWT in the Spring Security context; otherwise a REST call to the shell's
 * userinfo endpoint supplies it. If the shell does not answer, environment properties are used.
 * Both the JWT and shell paths map group names to a UserRole through the same if-chain. When the
 * role is OPERATOR, they call addUserInDb, which gives a new login the next numeric id.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.foiv.common.dto.Result;
import ru.ixravik.delta.foiv.common.dto.ShellUserInfo;
import ru.ixravik.delta.foiv.common.dto.UserInfo;
import ru.ixravik.delta.foiv.common.repo.Users;
import ru.ixravik.delta.foiv.common.repo.UsersRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.UserService;

@Service
public class UserServiceImpl implements UserService {
    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    private final Environment environment;
    private final ConfigService configService;
    private final UsersRepository usersRepository;
    /**
     * Spring Security gives scope claims as authorities with this prefix, for example "SCOPE_x",
     * which is stripped to the group "x".
     */
    private final static String SCOPE_PREFIX = "SCOPE_";
    /**
     * Created here rather than injected, so shell calls use a RestTemplate with default settings.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public UserServiceImpl(Environment environment, ConfigService configService, UsersRepository usersRepository) {
        this.environment = environment;
        this.configService = configService;
        this.usersRepository = usersRepository;
    }

    @Override
    public UserInfo getUser() {
        final String USER_NAME = "user_name";
        UserRole userRole = UserRole.UNKNOWN;
        //OAuth2
        if (configService.isModeLdap()) {
            // This cast needs the authentication principal to be a Jwt, as it is under the OAuth2
            // resource server setup this mode relies on.
            Jwt jwt = (Jwt) (SecurityContextHolder.getContext().getAuthentication().getPrincipal());
            String userName = jwt.getClaimAsString(USER_NAME);
            log.debug("getUser: user '{}' scope '{}'",
                    jwt.getClaimAsString(USER_NAME),
                    jwt.getClaimAsStringList("scope"));
            log.debug("getUser: getAuthorities '{}'", SecurityContextHolder.getContext().getAuthentication().getAuthorities());
            log.debug("getUser: jwt '{}'", jwt.getClaims());
            // Each matching group overwrites userRole, so if a user has several known groups, the
            // last one in authority order decides the role; unknown groups and non-scope
            // authorities leave it unchanged.
            for (GrantedAuthority auth : SecurityContextHolder.getContext().getAuthentication().getAuthorities()) {
                String authority = auth.getAuthority();
                if (authority.startsWith(SCOPE_PREFIX)) {
                    String group = authority.substring(SCOPE_PREFIX.length());
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_ADMIN.getGroupName()))
                        userRole = UserRole.ADMIN;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_OPERATOR.getGroupName()))
                        userRole = UserRole.OPERATOR;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_AIB.getGroupName()))
                        userRole = UserRole.AIB;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_ROOT.getGroupName()))
                        userRole = UserRole.ROOT;
                }
            }
            //Добавление OPERATOR в таблицу users
            if (userRole == UserRole.OPERATOR)
                addUserInDb(userName);
            // fio falls back to the login when the token has no family_name claim.
            return UserInfo.builder()
                    .name(userName)
                    .type(userRole.toString())
                    .mode(configService.getAuth())
                    .role(userRole.getRole())
                    .fio(jwt.getClaimAsString("family_name") != null ? jwt.getClaimAsString("family_name") : jwt.getClaimAsString(USER_NAME))
                    .build();
        } else {
            // A RestClientException is only logged, so a failed call leads to the
            // environment-based fallback below.
            URI uri = configService.makeShellUri("/security/userinfo");
            Result result = null;
            try {
                result = restTemplate.getForObject(uri, Result.class);
            } catch (RestClientException e) {
                log.error("getUser shell userinfo: {}", e.getMessage());
            }
            // The shell data is used only when a response came back with non-null data and result
            // code 0.
            if (result != null && result.getData() != null && result.getResultCode() == 0) {
                log.info("getUser: userInfo '{}'", result.getData().toString());
                ObjectMapper mapper = new ObjectMapper();
                // The data arrives as a generic structure and Jackson converts it into
                // ShellUserInfo by field names.
                ShellUserInfo shellUserInfo = mapper.convertValue(result.getData(), ShellUserInfo.class);
                // As in the JWT path, a later known group overrides an earlier one.
                for (String group : shellUserInfo.getGroups()) {
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_ADMIN.getGroupName()))
                        userRole = UserRole.ADMIN;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_OPERATOR.getGroupName()))
                        userRole = UserRole.OPERATOR;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_AIB.getGroupName()))
                        userRole = UserRole.AIB;
                    else
                    if (group.equals(DeltaFoivRole.DELTA_FOIV_ROOT.getGroupName()))
                        userRole = UserRole.ROOT;

                }
                // The mode from the shell is compared without regard to case with the SINGLEUSER
                // name.
                boolean singlemode = shellUserInfo.getAuthentication().equalsIgnoreCase(DeltaAuthentication.SINGLEUSER.toString());
                //Вне режима single в таблицу users добавляется только OPERATOR
                if (!singlemode) {
                    if (userRole == UserRole.OPERATOR)
                        addUserInDb(shellUserInfo.getUid());
                }
                // In single-user mode, type and role are forced to ROOT whatever groups were
                // found, and no row is added to users.
                return UserInfo.builder()
                        .name(shellUserInfo.getUid())
                        .type(singlemode ? UserRole.ROOT.toString() : userRole.toString())
                        .mode(shellUserInfo.getAuthentication())
                        .role(singlemode ? UserRole.ROOT.getRole() : userRole.getRole())
                        .fio(shellUserInfo.getFullName())
                        .build();
            } else {
                //без ответа от шелла значения берутся из окружения
                return UserInfo.builder()
                        .name(environment.getProperty("DELTA_USER"))
                        .type(environment.getProperty("DELTA_USER_TYPE"))
                        .mode(environment.getProperty("DELTA_OPERATING_MODE"))
                        .build();
            }
        }
    }
    /**
     * Добавление USER в таблицу users
     * @param userLogin - логин пользователя
     */
    public synchronized void addUserInDb(String userLogin) {
        // Synchronized on this bean, so concurrent calls run one at a time and two new users do
        // not both read the same maximum and get the same id; an existing login in any letter case
        // makes the method return at once.
        List<Users> users = usersRepository.findByUserLoginIgnoreCase(userLogin);
        //если не пустой список users
        if (!users.isEmpty())
            return;
        // The new id is the current maximum plus one, for example 7 becomes 8, and an empty table
        // gives 1.
        int userId = 0;
        //если в таблице users нет записей, оставляем в userId значение 0
        if (usersRepository.count() != 0)
            //находим максимальный userId по таблице users
            userId = usersRepository.getMaxUserId();
        //просто добавляем в users нового OPERATOR
        userId += 1;
        // Only the id, the login and the current time are filled in; the two remaining columns are
        // left null.
        usersRepository.save(new Users(
                userId,
                userLogin,
                new Date(),
                null,
                null
        ));
        log.info("addUserInDb: В таблицу users добавлен новый пользователь '{}'", userLogin);
    }
}
