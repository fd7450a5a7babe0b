package ru.ixravik.delta.psd.profile.util;

/**
 * JAXB-адаптер целых значений параметров плагина (см. shellapi IntegerAdapter).
 */
public class IntegerAdapter extends ru.ixravik.delta.psd.shellapi.util.IntegerAdapter {
}
