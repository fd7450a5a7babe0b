package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.dto.UserInfo;

public interface UserService {

    /**
     * Текущий пользователь: имя, тип (UserRole), режим работы, ФИО и роль.
     */
    UserInfo getUser();

    /**
     * Тип пользователя; role is the display name kept in UserInfo.role.
     */
    enum UserRole {
        ADMIN("Администратор"),
        OPERATOR("Оператор"),
        AIB("АИБ"),
        ROOT("Суперпользователь"),
        UNKNOWN("Неизвестно");

        private final String role;

        UserRole(String role) {
            this.role = role;
        }

        public String getRole() {
            return role;
        }

        /**
         * Looks up by display name; null or an unknown name gives UNKNOWN.
         */
        public static UserRole getUserRole(String role) {
            for (UserRole userRole : UserRole.values()) {
                if (userRole.role.equals(role)) {
                    return userRole;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Группы пользователей оболочки, дающие роль в расширении.
     */
    enum DeltaFoivRole {
        DELTA_FOIV_ADMIN("Delta.delta-foiv.Admin"),
        DELTA_FOIV_OPERATOR("Delta.delta-foiv.Operator"),
        DELTA_FOIV_AIB("Delta.delta-foiv.AIB"),
        DELTA_FOIV_ROOT("Delta.delta-foiv.Root");

        private final String groupName;

        DeltaFoivRole(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }
    }

    /**
     * Режим аутентификации оболочки, как он приходит в поле authentication.
     */
    enum DeltaAuthentication {
        SINGLEUSER,
        MULTIUSER,
        LDAP
    }
}
