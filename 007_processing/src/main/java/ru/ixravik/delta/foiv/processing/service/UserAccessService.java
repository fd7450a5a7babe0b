/*
 * Stores and reads per-user access rights, with one row per branch that holds a JSON map of stream
 * flags, plus each user's group membership as a comma-joined id string. It also lists users and
 * deletes them, adds or renames groups, and resolves which logins may see a given branch and
 * stream. Branch ids are converted between string and integer forms with BankIdUtil. Groups are
 * rows in the users table with type "group", and their members are found by searching every
 * membership string for the group's id.
 */
package ru.ixravik.delta.foiv.processing.service;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.repo.UserAccessInfo;
import ru.ixravik.delta.foiv.common.repo.UserAccessInfoRepository;
import ru.ixravik.delta.foiv.common.repo.UserGroupInfo;
import ru.ixravik.delta.foiv.common.repo.UserGroupInfoRepository;
import ru.ixravik.delta.foiv.common.repo.Users;
import ru.ixravik.delta.foiv.common.repo.UsersRepository;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.model.BranchAccessItem;
import ru.ixravik.delta.foiv.processing.model.UserAccessItem;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;

@Service
@Slf4j
public class UserAccessService {

    @Autowired
    UserAccessInfoRepository userAccessInfoRepository;

    @Autowired
    MultiProfileService multiProfileService;

    @Autowired
    UsersRepository usersRepository;

    @Autowired
    UserGroupInfoRepository userGroupInfoRepository;

    /**
     * User type that marks a users-table row as a group rather than a person; a null type is
     * treated as a plain user.
     */
    private static final String GROUP = "group";

    /**
     * Saves one UserAccessInfo per branch, with the string branch id turned into its integer form,
     * which can throw BankIdCheckException, and the itv map stored as JSON. It then overwrites the
     * user's single group row.
     */
    public void updateUsersAccess (UserAccessItem userAccessItem)  throws BankIdCheckException {
        log.debug ("updateUsersAccess: userRightsInfo '{}'", userAccessItem);
        for (BranchAccessItem branchAccessItem: userAccessItem.getBranchList())
            userAccessInfoRepository.save (new UserAccessInfo(userAccessItem.getUserId(),
                    BankIdUtil.intIdFromStrId(branchAccessItem.getStrId()), new Gson().toJson(branchAccessItem.getItvList())));

        //сохранение привязки пользователя к группам
        int [] groups = userAccessItem.getGroups();
        // Null groups leave this list empty, so an empty string is saved as the group list; for
        // example, groups {3, 7} are saved as "3,7".
        List<Integer> intList = new ArrayList<>();
        if (groups != null) {
            Integer[] integerArray = Arrays.stream(groups).boxed().toArray(Integer[]::new);
            intList =  Arrays.asList(integerArray);
        }
        userGroupInfoRepository.save(new UserGroupInfo(userAccessItem.getUserId(), StringUtils.join(intList, ",")));
    }

    /**
     * A null userId means every user that has access rows; otherwise only that one user is read.
     */
    public List<UserAccessItem> getUsersAccessInfo(Integer userId) throws BankIdCheckException {
        List <UserAccessItem> userAccessItemList = new ArrayList<>();

        List <Integer> userIdList = new ArrayList<>();
        if (userId == null)
            userIdList = userAccessInfoRepository.getUserIdList();
        else
            userIdList.add(userId);
        for (Integer id:userIdList) {
            List <BranchAccessItem> branchAccessItemList = new ArrayList<>();
            List <UserAccessInfo> userAccessInfoList = userAccessInfoRepository.findByUserId(id);
            for (UserAccessInfo userAccessInfo: userAccessInfoList) {
                BranchAccessItem branchAccessItem = BranchAccessItem.builder().strId(BankIdUtil.strIdFromIntId(userAccessInfo.getBranchId()))
                        .itvList(new Gson().fromJson(userAccessInfo.getItvList(), Map.class)).build();
                branchAccessItemList.add(branchAccessItem);
            }
            // A user with access rows but no users-table row is skipped and does not appear in the
            // result.
            Users user = usersRepository.findByUserId (id);
            if (user == null)
                continue;
            String groupList = userGroupInfoRepository.getGroupListByUserId(id);
            // The stored group string is split back into ints, so "3,7" becomes [3, 7]; a null or
            // empty string gives an empty array.
            UserAccessItem userAccessItem = UserAccessItem.builder()
                    .userId(id).login(user.getUserLogin()).branchList(branchAccessItemList)
                    .groups(groupList != null && !groupList.isEmpty() ? Arrays.stream(groupList.split(",")).mapToInt(Integer::parseInt).toArray() : new int []{}).build();
            userAccessItemList.add(userAccessItem);
        }

        return userAccessItemList;
    }

    /**
     * Lists every users-table row without reading access data, and reports a null type as "user".
     */
    public List<UserAccessItem> getUserListFromDB() {
        List <Users> users = usersRepository.findAll();
        List <UserAccessItem> userAccessItemList = new ArrayList<>();
        for (Users user: users) {
            UserAccessItem userAccessItem = UserAccessItem.builder()
                    .userId(user.getUserId())
                    .login(user.getUserLogin())
                    .userType(user.getUserType() == null ? "user" : user.getUserType())
                    .description(user.getDescription())
                    .build();
            userAccessItemList.add(userAccessItem);
        }
        return userAccessItemList;
    }

    //Метод удаления пользователя из базы
    public void deleteUserFromDb (Integer userId) {
        Users user = usersRepository.findByUserId(userId);
        if (user != null) {
            // Deleting a group first strips its id from every membership string, so deleting group
            // 5 turns "2,5,9" into "2,9".
            if (user.getUserType() != null && user.getUserType().equals(GROUP)) {
                List<UserGroupInfo> userGroupInfoList = userGroupInfoRepository.findAll();
                for (UserGroupInfo userGroupInfo : userGroupInfoList) {
                    String groupList = userGroupInfo.getGroupList();
                    if (groupList != null && !groupList.isEmpty()) {
                        List<String> stringList = new ArrayList<>(Arrays.asList(groupList.split(",")));
                        List<Integer> intList = stringList.stream().map(Integer::valueOf).collect(Collectors.toList());
                        if (intList.contains(userId)) {
                            // Because userId is an Integer, this calls remove(Object) and removes
                            // the value, not the element at that index.
                            intList.remove (userId);
                            userGroupInfoRepository.save(new UserGroupInfo(userGroupInfo.getUserId(), StringUtils.join(intList, ",")));
                        }
                    }
                }
            }

            // Runs after the membership cleanup, so the group row is still present while the other
            // rows are rewritten.
            userAccessInfoRepository.deleteByUserId(userId);
            usersRepository.deleteByUserId(userId);
            log.info ("deleteUserFromDb: Из таблицы users удален пользователь '{}'", user.getUserLogin());
        }
    }

    /**
     * Returns the logins allowed to see stream itvId on branch intId, meaning its flag in the
     * stored map is true. A qualifying group contributes the logins of all its members instead of
     * its own login.
     */
    public List<String> getUserList (Integer intId, String itvId) {
        log.trace ("getUserList: intId '{}' itvId '{}'", intId, itvId);
        List <Users> users = usersRepository.findAll();
        List <String> userList = new ArrayList<>();
        for (Users user:users) {
            List<UserAccessInfo> userAccessInfoList = userAccessInfoRepository.findByUserId(user.getUserId());
            log.trace ("getProcessingStatisticsForPeriod: userAccessInfoList '{}'", userAccessInfoList);
            for (UserAccessInfo userAccessInfo:userAccessInfoList) {
                // Only the first access row for this branch is examined, because the break after
                // the map loop leaves the row loop whether or not the stream matched.
                if (userAccessInfo.getBranchId() == intId) {
                    Map<String, Boolean> itvList = new Gson().fromJson(userAccessInfo.getItvList(), Map.class);
                    for (Map.Entry<String, Boolean> entry: itvList.entrySet())
                        if (entry.getKey().equals(itvId) && entry.getValue()) {
                            // A group user's members are every UserGroupInfo row whose list
                            // contains the group's id; a member with no users-table row is
                            // ignored.
                            if (user.getUserType() != null && user.getUserType().equals(GROUP)) {
                                List<UserGroupInfo> userGroupInfoList = userGroupInfoRepository.findAll();
                                for (UserGroupInfo userGroupInfo : userGroupInfoList) {
                                    String groupList = userGroupInfo.getGroupList();
                                    if (groupList != null && !groupList.isEmpty()) {
                                        List<String> stringList = new ArrayList<>(Arrays.asList(groupList.split(",")));
                                        List<Integer> intList = stringList.stream().map(Integer::valueOf).collect(Collectors.toList());
                                        if (intList.contains(user.getUserId())) {
                                            Users member = usersRepository.findByUserId(userGroupInfo.getUserId());
                                            if (member != null)
                                                userList.add(member.getUserLogin());
                                        }
                                    }
                                }
                            } else
                                userList.add(user.getUserLogin());
                            // Stops scanning the map once the requested stream has been found and
                            // handled.
                            break;
                        }
                    break;
                }
            }
        }
        //убираем дубликаты
        Set<String> set = new HashSet<>(userList);
        // Removes duplicates, such as a login reached both directly and through a group, through a
        // HashSet, so the order of the returned list is not preserved.
        userList.clear();
        userList.addAll(set);
        log.trace ("getUserList: userList '{}'", userList);
        return userList;
    }

    /**
     * Looks up the name case-insensitively. A match keeps its id and has its name, date and
     * description rewritten; otherwise a new group row is created.
     */
    public void addGroupInDb (String groupName, String description) {
        log.debug ("addGroupInDb: groupName '{}' description '{}'", groupName, description);
        List <Users> users = usersRepository.findByUserLoginIgnoreCase(groupName);
        if (!users.isEmpty()) {
            usersRepository.save(new Users(users.get(0).getUserId(), groupName, new Date(), GROUP, description));
            log.info ("addGroupInDb: В таблице users изменено описание группы '{}'", groupName);
        }
        else {
            int userId = 0;
            // An empty table skips the max query, so the first group gets id 1; otherwise the new
            // id is max + 1, for example 41 gives 42.
            if (usersRepository.count() != 0)
                userId = usersRepository.getMaxUserId();
            usersRepository.save(new Users(++userId, groupName, new Date(), GROUP, description));
            log.info ("addGroupInDb: В таблицу users добавлена новая группа '{}'", groupName);
        }
    }
}
