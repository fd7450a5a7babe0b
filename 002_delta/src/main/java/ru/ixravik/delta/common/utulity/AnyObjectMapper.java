package ru.ixravik.delta.common.utulity;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Преобразование строки выборки произвольной таблицы в Map: имя колонки - значение.
 */
public class AnyObjectMapper extends ColumnMapRowMapper {
}
