package ru.ixravik.delta.foiv.profile.model.enums;

/**
 * Тип значения
 */
public enum ValueType {
   /**
    * Строка
    */
   STRING,

   /**
    * Целое число
    */
   INTEGER,

   /**
    * Флаг(да/нет)
    */
   BOOLEAN
}
