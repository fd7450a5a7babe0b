/*
 * Holds reference tables in memory by code and answers lookups against them by identifier and
 * date. Each table has column names, the first three being id, begin and end, and rows ordered by
 * id; rows that share an id are validity intervals. Tables come either from load, which runs a
 * query through MetaDAO, or from describe followed by set calls. check, get and print then read
 * them: a binary search finds the id, and a backward walk over its rows picks the one whose
 * interval covers the date.
 */
package ru.ixravik.delta.core;

import java.security.InvalidParameterException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import ru.ixravik.delta.base.SysUtils;

/**
 * Хранилище справочников для проверки
 */
class DynamicNSI {

    private static final int COLUMN_FIX = 3; // id,begin,end - фиксированные

    /**
     * One row; a null end means open-ended, and param holds values lined up with the column names
     * after the first three.
     */
    private static class DataNSI {
        final String id;
        final Date begin;
        final Date end;
        final String[] param;

        private DataNSI(final String id, final Date begin, final Date end, final String[] param) {
            this.id = id;
            this.begin = begin;
            this.end = end;
            this.param = param;
        }
    }

    /**
     * sql is the query text, or a marker for tables built by describe; data stays null until the
     * first set on such a table.
     */
    private static class DescribeNSI {
        final String sql;
        final String[] column;
        final DataNSI[] data;

        private DescribeNSI(final String sql, final String[] column, final DataNSI[] data) {
            this.sql = sql;
            this.column = column;
            this.data = data;
        }
    }

    private final Map<String, DescribeNSI> storage = new HashMap<>();

    void load(String code, String sql) throws SQLException {
        ResultSet rs = null;
        try {
            // Rows are ordered by the first and third columns; the binary search in indexOf relies
            // on the rows being ordered by id.
            rs = MetaDAO.freeQueryNSIR(sql + " order by 1, 3");
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            if (columnCount < COLUMN_FIX)
                throw new SQLException("Столбцов выборки должно быть не менее " + String.valueOf(COLUMN_FIX));
            List<String> column = new ArrayList<>(columnCount);
            Set<String> set = new HashSet<>();
            for (int i = 1; i <= columnCount; i++) {
                String columnName = metaData.getColumnLabel(i);
                column.add(columnName);
                // Only the extra column names are checked for uniqueness, since those are looked
                // up by name in check, get and set.
                if (i > COLUMN_FIX) if (!set.add(columnName))
                    throw new SQLException("Имена столбцов должны быть уникальны");
            }
            final String columnId = column.get(0);
            final String columnBegin = column.get(1);
            List<DataNSI> listData = new ArrayList<>();
            List<String> param = new ArrayList<>(columnCount - COLUMN_FIX);
            while (rs.next()) {
                final String id = check(rs.getString(1), columnId);
                final Date begin = check(rs.getDate(2), columnBegin);
                final Date end = rs.getDate(3);
                // The list is reused for every row; toArray copies it, so clearing it does not
                // affect rows already stored.
                param.clear();
                // параметры
                if (columnCount > COLUMN_FIX)
                    for (int i = 4; i <= columnCount; i++) param.add(rs.getString(i));
                // Tables without extra columns store null params.
                listData.add(new DataNSI(id, begin, end, param.size() != 0 ? param.toArray(String[]::new) : null));
            }
            // Replaces any table already stored under the code, unlike describe, which refuses a
            // duplicate.
            storage.put(code, new DescribeNSI(sql, column.toArray(String[]::new), listData.toArray(DataNSI[]::new)));
        } finally {
            MetaDAO.Close(rs);
        }
    }

    void describe(String code, String[] columns) {
        if (columns.length < COLUMN_FIX)
            throw new InvalidParameterException(String.format("Минимально обязательное количество столбцов - %d", COLUMN_FIX));
        if (storage.containsKey(code))
            throw new InvalidParameterException(String.format("Справочник с идентификатором '%s' уже существует", code));
        // Registers the column layout with no rows, ready for filling by set.
        storage.put(code, new DescribeNSI("by describe", columns, null));
    }

    void set(String code, String id, String begin, String end, List<String> param) throws ParseException {
        // param alternates names and values, e.g. ["region","77"]; get checks that the count is
        // even and within the number of extra columns.
        final DescribeNSI describeNSI = get(code, param.size());
        final DataNSI dataNSI = new DataNSI(id
                , new Date(SysUtils.dfUTC_DATE.parse(begin).getTime())
                , (end.length() > 0) ? new Date(SysUtils.dfUTC_DATE.parse(end).getTime()) : null
                , getParamValueByColumnName(describeNSI.column, param.toArray(String[]::new)));
        DataNSI[] result;
        if (describeNSI.data != null) {
            // проверка на полное совпадение
            int index = indexOf(describeNSI.data, id, begin);
            if (index >= 0) {
                DataNSI elem = describeNSI.data[index];
                if (elem.begin.equals(dataNSI.begin)) {
                    boolean exist = false;
                    if (elem.end == null) {
                        if (dataNSI.end == null) exist = true;
                    } else if (elem.end.equals(dataNSI.end)) exist = true;
                    if (exist) {
                        // запись существует, обновляем
                        describeNSI.data[index] = dataNSI;
                        return;
                    }
                }
            }
            // Otherwise the row is appended and the array re-sorted by id then begin, keeping the
            // order that the binary search and backward walk in indexOf rely on.
            result = Stream.concat(Arrays.stream(describeNSI.data), Stream.of(dataNSI))
                    .sorted((e1, e2) -> {
                        int compare = e1.id.compareTo(e2.id);
                        return (compare == 0) ? e1.begin.compareTo(e2.begin) : compare;
                    }).toArray(DataNSI[]::new);
        } else {
            result = new DataNSI[]{dataNSI};
        }
        storage.put(code, new DescribeNSI(describeNSI.sql, describeNSI.column, result));
    }

    /**
     * Returns "1" when a row for id is in force on date and every named parameter matches it, "0"
     * when no row is found or a value differs, and "-1" when a name is not an extra column.
     */
    String check(String code, String id, String date, List<String> param) throws ParseException {
        DescribeNSI describeNSI = get(code, param.size());
        DataNSI dataNSI = get(describeNSI.data, id, date);
        if (dataNSI != null) {
            // проверим параметры
            if (param.size() > 0) {
                boolean noEquals = false;
                for (int i = 0; i < param.size(); i++) {
                    // The loop steps by two: the i++ here reads the name, then param.get(i) reads
                    // its value. Example: columns [id, begin, end, region, kind] and param
                    // ["kind","A"] give columnId 1, which is compared with dataNSI.param[1].
                    int columnId = indexOf(describeNSI.column, param.get(i++), COLUMN_FIX);
                    if (columnId == -1) return "-1";
                    if (!param.get(i).equals(dataNSI.param[columnId])) noEquals = true;
                }
                // A mismatch does not stop the loop, so a later unknown name still returns "-1".
                if (noEquals) return "0";
            }
            return "1";
        }
        return "0";
    }

    /**
     * Returns one field of the row in force on date, resolving the name over all columns; returns
     * "" when the table has no rows or no row covers the date.
     */
    String get(String code, String id, String date, String name) throws ParseException {
        DescribeNSI describeNSI = get(code, -1);
        if (describeNSI.data != null) {
            DataNSI dataNSI = get(describeNSI.data, id, date);
            if (dataNSI != null) {
                int columnId = indexOf(describeNSI.column, name, 0);
                // An unknown name throws only when a row was found.
                if (columnId == -1)
                    throw new InvalidParameterException("Неизвестное имя: " + name);
                switch (columnId) {
                    case 0:
                        return dataNSI.id;
                    case 1:
                        // java.sql.Date.toString gives the yyyy-mm-dd form.
                        return dataNSI.begin.toString();
                    case 2:
                        return (dataNSI.end != null) ? dataNSI.end.toString() : "";
                    default:
                        // Extra columns sit three places later in the name array but start at zero
                        // in param.
                        return dataNSI.param[columnId - COLUMN_FIX];
                }
            }
        }
        return "";
    }

    /**
     * Writes a dump only when a debug sink is given: a header with the code and the SQL flattened
     * to one line, each row as id, begin, end and params separated by backslashes, then a footer.
     */
    void print(String code, JDebug jdebug) {
        if (jdebug != null) {
            DescribeNSI describeNSI = get(code, -1);
            jdebug.write("\r\n\tСтарт PrintApp/%s/%s\r\n"
                    , code, describeNSI.sql.replace("\r", "").replace("\n", "").trim());
            if (describeNSI.data != null) {
                for (DataNSI dataNSI : describeNSI.data)
                    jdebug.write("\t%s\\%s\\%s\\%s\r\n"
                            , dataNSI.id
                            , dataNSI.begin.toString()
                            , (dataNSI.end != null) ? dataNSI.end.toString() : ""
                            , (dataNSI.param != null) ? String.join("\\", dataNSI.param) : "");
            }
            jdebug.write("\r\n\tСтоп PrintApp/%s\r\n", code);
        }
    }

    /**
     * Вернуть справочник
     *
     * @param columnCount -1 без учёта дополнительных параметров
     */
    private DescribeNSI get(String code, int columnCount) {
        DescribeNSI describeNSI = storage.get(code);
        if (describeNSI == null)
            throw new InvalidParameterException(String.format("Справочник '%s' не найден", code));
        // проверка на доп.параметры
        if (columnCount >= 0) {
            // columnCount counts names and values together; e.g. 4 items are 2 pairs and need at
            // least 2 extra columns.
            if (columnCount % 2 != 0)
                throw new InvalidParameterException("Дополнительных параметров должно быть чётное количество");
            if ((describeNSI.column.length - COLUMN_FIX) < (columnCount / 2))
                throw new InvalidParameterException("Несоответствие количества дополнительных столбцов");
        }
        return describeNSI;
    }

    /**
     * Empty strings are rejected as well as null, so an id column must carry text.
     */
    private static String check(String value, String name) {
        if (value != null && !value.isEmpty()) return value;
        throw new InvalidParameterException("Столбец " + name + " неопределён");
    }

    private static Date check(Date value, String name) {
        if (value != null) return value;
        throw new InvalidParameterException("Дата " + name + " неопределена");
    }

    /**
     * Вернуть позицию последнего вхождения идентификатора (id) или -1, если не найден
     */
    private static int indexOf(DataNSI[] data, String id) {
        // The search compares ids only, so the hit can land on any row in a run of equal ids.
        int index = Arrays.binarySearch(data, new DataNSI(id, null, null, null),
                (e1, e2) -> e1.id.compareTo(e2.id));
        if (index >= 0) {
            // проверим на совпадение если находимся не на границе
            for (int i = index + 1; i < data.length; i++) {
                if (!id.equals(data[i].id)) return i - 1;
            }
            return index;
        }
        return -1;
    }

    /**
     * Вернуть позицию записи с идентификатором (id), действующей на дату (date), или -1
     */
    private static int indexOf(DataNSI[] data, String id, String date) throws ParseException {
        if (data != null) {
            int index = indexOf(data, id);
            if (index >= 0) {
                // обратный обход списка
                long check = SysUtils.dfUTC_DATE.parse(date).getTime();
                boolean first = true;
                do {
                    DataNSI dataNSI = data[index];
                    // The starting row needs no id check because indexOf matched it; each step
                    // backward visits an earlier row, and a different id ends the search.
                    if (!first) {
                        if (!id.equals(dataNSI.id)) return -1; // уже другой идентификатор
                    }
                    first = false;
                    if ((check >= dataNSI.begin.getTime())
                            && ((dataNSI.end == null) || (check <= dataNSI.end.getTime())))
                        return index;
                } while (--index >= 0);
            }
        }
        return -1;
    }

    /**
     * Returns the position relative to offset, so with offset 3 a match on column 4 gives 1.
     */
    private static int indexOf(String[] data, String value, int offset) {
        for (int i = offset; i < data.length; i++) if (value.equals(data[i])) return i - offset;
        return -1;
    }

    private static String[] getParamValueByColumnName(String[] column, String[] param) {
        // Slots for extra columns that param does not name stay null; an unknown name makes the
        // whole result null.
        String[] result = new String[column.length - COLUMN_FIX];
        for (int i = 0; i < param.length; i++) {
            int pos = indexOf(column, param[i++], COLUMN_FIX);
            if (pos == -1) return null;
            result[pos] = param[i]; // этот элемент хранит значения доп.столбцов (не имена)
        }
        return result;
    }

    private static DataNSI get(DataNSI[] data, String id, String date) throws ParseException {
        final int index = indexOf(data, id, date);
        return (index >= 0) ? data[index] : null;
    }
}
