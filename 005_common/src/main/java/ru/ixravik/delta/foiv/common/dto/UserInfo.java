package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.common.service.UserService;

@Schema(description= "Информация о пользователе")
@JsonPropertyOrder({
        "name","fio","type","role","mode"
})
public class UserInfo {
    @Schema(description= "имя пользователя")
    private String name;
    @Schema(description= "тип пользователя")
    private String type;
    @Schema(description= "режим работы")
    private String mode;
    @Schema(description= "полное имя пользователя")
    private String fio;
    @Schema(description= "роль пользователя")
    private String role;

    public String getName() {
        return name==null?"unknown":name;
    }


    public UserService.UserRole getUserRole(){
        for(UserService.UserRole userRole: UserService.UserRole.values()){
            if(userRole.toString().equals(type)){
                return userRole;
            }
        }
        return UserService.UserRole.UNKNOWN;
    }

    public boolean isRoot(){
        return getUserRole()==UserService.UserRole.ROOT;
    }

    public boolean isAdmin(){
        return getUserRole()==UserService.UserRole.ADMIN;
    }

    public boolean isOperator(){
        return getUserRole()==UserService.UserRole.OPERATOR;
    }

    public boolean isUnknown(){
        return getUserRole()==UserService.UserRole.UNKNOWN;
    }

    @lombok.Generated
    public static UserInfoBuilder builder() {
        return new UserInfoBuilder();
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setMode(final String mode) {
        this.mode = mode;
    }

    public void setFio(final String fio) {
        this.fio = fio;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    @lombok.Generated
    public UserInfo(final String name, final String type, final String mode, final String fio, final String role) {
        this.name = name;
        this.type = type;
        this.mode = mode;
        this.fio = fio;
        this.role = role;
    }
    @Override
    public String toString() {
        return "UserInfo(name=" + this.getName() + ", type=" + this.getType() + ", mode=" + this.getMode() + ", fio=" + this.getFio() + ", role=" + this.getRole() + ")";
    }

    public String getType() {
        return this.type;
    }

    public String getMode() {
        return this.mode;
    }

    public String getFio() {
        return this.fio;
    }

    public String getRole() {
        return this.role;
    }

    @lombok.Generated
    public static class UserInfoBuilder {
        private String name;
        private String type;
        private String mode;
        private String fio;
        private String role;

        @lombok.Generated
        UserInfoBuilder() {
        }

        @lombok.Generated
        public UserInfoBuilder name(final String name) {
            this.name = name;
            return this;
        }

        @lombok.Generated
        public UserInfoBuilder type(final String type) {
            this.type = type;
            return this;
        }

        @lombok.Generated
        public UserInfoBuilder mode(final String mode) {
            this.mode = mode;
            return this;
        }

        @lombok.Generated
        public UserInfoBuilder fio(final String fio) {
            this.fio = fio;
            return this;
        }

        @lombok.Generated
        public UserInfoBuilder role(final String role) {
            this.role = role;
            return this;
        }

        @lombok.Generated
        public UserInfo build() {
            return new UserInfo(this.name, this.type, this.mode, this.fio, this.role);
        }

        @Override
        public String toString() {
            return "UserInfo.UserInfoBuilder(name=" + this.name + ", type=" + this.type + ", mode=" + this.mode + ", fio=" + this.fio + ", role=" + this.role + ")";
        }
    }
}
