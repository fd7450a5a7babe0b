/*
 * Three queries on the profile: validity, edit mode and a status description map.
 */
package ru.ixravik.delta.common.service;

import java.util.Map;

/**
 * Состояние профиля плагина.
 */
public interface StatusService {

    boolean isProfileValid();

    boolean isProfileEdit();

    Map<String, Object> getProfileStatusDesc();

}
