package ru.ixravik.delta.foiv.profile.model.enums;

/**
 * Тип поля с точки зрения визуализации
 */
public enum ViewType {
   /**
    * Текстовое поле ввода
    */
   INPUT,

   /**
    * Каталог
    */
   DIR,

   /**
    * Флаг(тумблер - да/нет)
    */
   SWITCH,

   /**
    * Список
    */
   LIST
}
