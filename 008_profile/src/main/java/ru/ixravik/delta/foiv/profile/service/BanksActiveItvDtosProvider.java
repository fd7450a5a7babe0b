package ru.ixravik.delta.foiv.profile.service;

import java.util.List;

import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;

/**
 * Источник сведений о филиалах профиля с состоянием запуска их ИТВ
 */
public interface BanksActiveItvDtosProvider {

   /**
    * @return описания ИТВ филиалов с признаками использования, запуска и приостановки обработки
    */
   List<BankActiveItvDto> getBanksActiveItvDtos();
}
