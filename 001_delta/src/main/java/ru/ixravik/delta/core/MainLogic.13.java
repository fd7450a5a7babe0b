package ru.ixravik.delta.core;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.services.User;
import ru.ixravik.delta.exception.StopException;

public final class MainLogic extends MainLogicFunc
{
  private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

  /**
   * The supplier reads tempPath on every call, so it sees the field's value at that time, not at
   * construction.
   */
  private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
    @Override
    public File get()
    { return tempPath; }
  });

  private String code;
  private String menuPath;

  private boolean daemon = false;

  /**
   * Команды в виде лямбда выражения. Используется в основном для файловой системы. В случае неудачи команда делает 10 попыток.
   */
  @FunctionalInterface
  private interface FileOperationCommand
  {
    /**
     * Выполнение файловой операции
     * @throws IOException данные исключения будут обработаны внутри вызываемых функций
     */
    void execute() throws IOException;
  }


  // проверка, допустимы ли значения списка (разделитель по умолчанию ",")
  private String zCheckValueFormat(List<String> params)
  {
    String check_values = params.get(1);
    if (check_values.isEmpty())
      return "";
    String dlm = params.get(2);
    if (dlm.isEmpty())
      dlm = ",";
    String code = params.get(0);
    Map<String, Map<String, String>> strMap = dataModel.getStrMap(dataModel.getKdsBase(), dataModel.getDtBase(), code, "$empty$");
    if (strMap == null)
      return "Неизвестное приложение " + code;

    // The whole dlm string is the delimiter here, not just its first character. split drops
    // trailing empty strings, so "a,b," gives no empty value while ",a" does.
    String[] values = check_values.split(Pattern.quote(dlm));
    // With a single value no duplicate check is needed, so no set is made.
    Set<String> dublicate = values.length > 1 ? new HashSet<>() : null;
    for (String value : values)
    {
      if (value.isEmpty())
        return "Встречается пустое значение";
      if (value.charAt(0) == ' ')
        return "Список начинается с недопустимого символа";
      if (value.charAt(value.length() - 1) == ' ')
        return "Список заканчивается недопустимым символом";
      if (!strMap.containsKey(value))
        return "Недопустимое значение " + value;
      if((dublicate != null) && !dublicate.add(value))
          return "Значение " + value + " встречается более одного раза";
    }

    return "";
  }

  // spr:zStr2appl
  private String zStr2appl(List<String> params)
  {
    String in_mas_comp = params.get(0);;
    String arg4 = params.get(1);
    if (in_mas_comp.isEmpty() || arg4.isEmpty())
      return "0";

    String arg3 = params.get(2);
    if (arg3.isEmpty())
      arg3 = "ms";
    String arg2 = params.get(3);
    String dlm = params.get(4);
    Integer k, index;
    // index counts every position, empty ones too, so keys keep their original places. k counts
    // only written values: "a,,b" with arg2 = "0" writes keys "0" and "2" and returns "2".
    index = k = 0;
    // нужен признак массив значений или списков: 1 или список значений
    boolean isValueArray = arg2.isEmpty() ? true : arg2.equals("1");
    // Only the first character of dlm is used as the delimiter.
    String quote = Pattern.quote(dlm.isEmpty() ? "," : Character.toString(dlm.charAt(0)));
    for (String value : in_mas_comp.split(quote))
    {
      if (!value.isEmpty())
      {
        dataModel.setColMapValueBase(arg4, isValueArray ? value : index.toString(),
          "$empty$", arg3, value);
        k++;
      }
      index++;
    }
    // вернуть количество записанных значений
    return k.toString();
  }

  private String zArrayCompare(List<String> params)
  {
    String mas_src = params.get(0);
    String mas_comp = params.get(1);
    if (mas_src.isEmpty() && mas_comp.isEmpty())
      return "";

    // разделитель
    String in_delim = params.get(4);
    // An empty parameter means ",". "1" means no delimiter, so each character is its own element
    // and the result is joined without a separator. Otherwise only the first character is used.
    in_delim = in_delim.isEmpty() ? "," : in_delim.equals("1") ? "" : in_delim.substring(0, 1);
    // разделитель экранируется через Pattern.quote()
    String quote = Pattern.quote(in_delim);
    // Only "s" or "S" gives exact comparison. Otherwise the TreeSet ignores case and the result
    // comes out sorted.
    boolean compareCaseSensitive = params.get(3).compareToIgnoreCase("s") == 0;
    Set<String> v_mas_src = compareCaseSensitive ? new HashSet<String>() :
                            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Collections.addAll(v_mas_src, mas_src.split(quote));
    Set<String> v_mas_comp = compareCaseSensitive ? new HashSet<String>() :
                            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Collections.addAll(v_mas_comp, mas_comp.split(quote));

    // Blank elements are dropped only when there is a delimiter. With an empty delimiter there are
    // none to drop.
    if (!in_delim.isEmpty())
    {
      v_mas_src.remove("");
      v_mas_comp.remove("");
    }
    String type = params.get(2);
    // тип сравнения: i - пересечение, s - симметрическая разность, u - объединение, иначе разность
    v_mas_src = arrayCompare(v_mas_src, v_mas_comp,
                             type.length() == 1 ? Character.toLowerCase(type.charAt(0)) : 'd');
    return v_mas_src.size() == 0 ? "" : String.join(in_delim, v_mas_src);
  }

  /**
   * Сравнить два множества.
   * @param setA первое множество
   * @param setB второе множество
   * @param type тип сравнения. i (Intersection) - Пересечение; u (Union) - Объединение; s (Symmetric difference) - Симметрическая разность; иначе - Разность B - A
   * @return результирующее множество
   */
  private static Set<String> arrayCompare(Set<String> setA, Set<String> setB, char type)
  {
    switch(type)
    {
      case 'u': setA.addAll(setB); break;
      case 'i': setA.retainAll(setB); break; // пересечение
      // tmp uses the same comparator as setA, so the common part is found case-insensitively when
      // setA is.
      case 's': Set<String> tmp = setA instanceof TreeSet ?
                                  new TreeSet<>(String.CASE_INSENSITIVE_ORDER) : new HashSet<>();
                tmp.addAll(setA);
                tmp.retainAll(setB); // если значение одновременно есть в обоих массивах убрать его
                setA.addAll(setB);
                setA.removeAll(tmp);
                break;
      // Returns setB, not setA, and setB is changed in place.
      default: setB.removeAll(setA); return setB; // разность B - A
    }

    return setA;
  }

  // rmfunc:zCopyFile
  private static String zCopyFile(List<String> params)
  {
    String sarg2 = SysUtils.getCrossPlatformFileName(params.get(1));
    // An empty target returns "", the same result as a successful copy.
    if (sarg2.isEmpty())
      return "";

    String sarg1 = SysUtils.getCrossPlatformFileName(params.get(0));

    Path src = Paths.get(sarg1);
    // The target is the file's own name inside directory sarg2. Without REPLACE_EXISTING an
    // existing file gives a message instead of being overwritten.
    Path dest = Paths.get(sarg2, src.getFileName().toString());
    if (!(Files.exists(src.getParent()) && Files.exists(dest.getParent())))
      return "Системе не удается найти указанный путь";

    try
    {
      Files.copy(src, dest);
    }
    catch (UnsupportedOperationException e)
    {
      return "Неподдерживаемый параметр копирования";
    }
    catch (FileAlreadyExistsException e)
    {
      return "Такой файл уже существует";
    }
    catch (DirectoryNotEmptyException e)
    {
      return "Указан параметр REPLACE_EXISTING, но файл не может быть заменен, поскольку он является непустым каталогом";
    }
    catch (IOException e)
    {
      return "Не удается скопировать файл: " + e.getLocalizedMessage();
    }
    catch (SecurityException e)
    {
      return "Нет доступа к файлу";
    }
    return "";
  }

  /**
   * Runs a file command up to 10 times. The pause before the next try grows as count * 100 ms (0,
   * 100, …, 900 ms, 4.5 s in all), and the last pause also comes after the tenth failure. Returns
   * "1" on success and "0" after ten failures.
   */
  private String zFileOperation(FileOperationCommand command)
  {
    IOException exception = null;
    long count = 0;

    // если не пошло, повторяемся до 10 раз с увеличивающейся паузой
    while (true)
    {
      try
      {
        command.execute();
      } catch (IOException e)
      {
        exception = e;
        SysUtils.sleep(count * 100);

        if (++count < 10)
          continue;
      }

      // A non-null exception alone does not mean failure: an earlier try may have failed before a
      // later one succeeded. Only count == 10 marks a final failure.
      if ((exception != null) && (count == 10))
      {
        log.error(StackTrace.getPrintStackTraceUpLevelOne(exception, this.getClass()));
        // Control characters are stripped so the stored message stays on one line.
        zSetVar("$RMFOriginMess$", exception.getMessage().replaceAll("\\p{Cntrl}", ""));
        return "0";
      }

      return "1";
    }
  }

  // переименование (перемещение) файла с заменой существующего
  private String zRenameFile(List<String> params)
  {
    // Both paths are made absolute, so a relative and an absolute spelling of the same path
    // compare equal.
    Path src = Paths.get(SysUtils.getCrossPlatformFileName(params.get(0))).toAbsolutePath();
    Path dest = Paths.get(SysUtils.getCrossPlatformFileName(params.get(1))).toAbsolutePath();

    // тот же путь - переименовывать нечего
    if (src.equals(dest))
        return "1";

    return zFileOperation(new FileOperationCommand()
    { @Override public void execute() throws IOException {
      Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
    } });
  }

  // rmfunc:zGetFileInfo
  private static String zGetFileInfo(List<String> params) {
    String sarg1 = SysUtils.getCrossPlatformFileName(params.get(0));
    String sarg2 = params.get(1).toLowerCase();

    // Adding 1 turns "no separator" (-1) into 0, so a bare name is its own file name and $dir$
    // gives "".
    int iFileNameStartPosition = sarg1.lastIndexOf(File.separator) + 1;
    String fileName = sarg1.substring(iFileNameStartPosition);
    // получаем название файла без пути
    if (sarg2.equals("$filename$"))
      return fileName;
    // расширение файла
    if (sarg2.equals("$ext$"))
    {
      // The extension keeps its dot: "a.tar.gz" gives ".gz", and $fname$ gives "a.tar".
      int index = fileName.lastIndexOf(".");
      return index < 0 ? "" : fileName.substring(index);
    }
    // название файла без расширения
    if (sarg2.equals("$fname$"))
    {
      int index = fileName.lastIndexOf(".");
      return index < 0 ? fileName : fileName.substring(0, index);
    }
    // путь к файлу
    if (sarg2.equals("$dir$"))
      return iFileNameStartPosition < 0 ? "" : sarg1.substring(0, iFileNameStartPosition);
    try
    {
      if (sarg2.equals("$type$")) // тип файла
        return FileType.get(sarg1, true);
      if (sarg2.equals("$type2$")) // тип файла, второй вариант определения
        return FileType.get(sarg1, false);
      if (sarg2.equals("$lastmodified$")) // время последнего изменения в файловой системе
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).lastModifiedTime();
        // Local time uses day-first order. The UTC variants below use "uuuu-MM-dd".
        return DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm:ss").withZone(ZoneId.systemDefault()).format(ft.toInstant());
      }
      if (sarg2.equals("$create$")) // время создания в файловой системе
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).creationTime();
        return DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm:ss").withZone(ZoneId.systemDefault()).format(ft.toInstant());
      }
      if (sarg2.equals("$unclastmodified$")) // время последнего изменения в файловой системе в UTC
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).lastModifiedTime();
        return DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(ft.toInstant());
      }
      if (sarg2.equals("$unccreate$")) // время создания в файловой системе в UTC
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).creationTime();
        return DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(ft.toInstant());
      }
      if (sarg2.equals("$size$")) // размер файла
        return String.valueOf(Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).size());
      if (sarg2.equals("$exist$")) // сейчас есть такой файл
        return new File(sarg1).exists() ? "1" : "0";
    }
    catch (IOException e)
    {
      log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
      return "";
    }
    // sarg2 is already lowercased, hence equalsIgnoreCase. The suffix "free" gives unallocated
    // space, "total" gives total space, and anything else gives usable space.
    if ((sarg2.length() >= 14) && sarg2.substring(0, 14).equalsIgnoreCase("$GetDiskSpace$"))
      try
      {
        Path src = Paths.get(sarg1);
        if (sarg2.substring(14).equalsIgnoreCase("Free"))
          return String.valueOf(Files.getFileStore(src).getUnallocatedSpace());
        if (sarg2.substring(14).equalsIgnoreCase("Total"))
          return String.valueOf(Files.getFileStore(src).getTotalSpace());
        return String.valueOf(Files.getFileStore(src).getUsableSpace());
      }
      catch (IOException e) {
        log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
        return "-1";
      }
    if (sarg2.equals("$attribfile$"))
      try
      {
        Path src = Paths.get(sarg1);
        DosFileAttributes attr;
        attr = Files.readAttributes(src, DosFileAttributes.class);

        // Строка флагов атрибутов: [0] - архивный, [2] - каталог, [4] - скрытый,
        // [7] - только чтение, [10] - системный; остальные позиции всегда 0
        StringBuilder str_attr = new StringBuilder("");
        // Example: an archived, read-only file gives "100000010000".
        str_attr.append(attr.isArchive() ? "1" : "0");
        str_attr.append("0");
        str_attr.append(attr.isDirectory() ? "1" : "0");
        str_attr.append("0");
        str_attr.append(attr.isHidden() ? "1" : "0");
        str_attr.append("0");
        str_attr.append("0");
        str_attr.append(attr.isReadOnly() ? "1" : "0");
        str_attr.append("0");
        str_attr.append("0");
        str_attr.append(attr.isSystem() ? "1" : "0");
        str_attr.append("0");
        return str_attr.toString();
      }
      catch (IOException e)
      {
        log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
        return "";
      }
    // An unknown option returns the path itself.
    return sarg1; // не обрабатываем
  }

  // параметры - коды приложений; $SaveToBase$ в первом параметре пропускается
  private String zSaveAppl(List<String> pars)
  {
    for (int index = 0; index < pars.size(); index++)
    {
      String code = pars.get(index);
      // "$SaveToBase$" is skipped only at position 0. Anywhere else it is treated as an
      // application code.
      if (index != 0 || !code.equals("$SaveToBase$"))
      {
        // Old rows of the application and its attributes are deleted before the current data is
        // written again.
        MetaDAO.delFromDatal(code, "$empty$", dataModel.getKdsInt(), dataModel.getDtAsDate());
        MetaDAO.delFromDatal("$attrib$2", code, dataModel.getKdsInt(), dataModel.getDtAsDate());

        StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(code);
        if (codeMap != null)
        {
          for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet())
          {
            Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
            if (strMap != null)
            {
              for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet())
              {
                Map<String, String> colMap = strMapEntry.getValue();
                if (colMap != null)
                {
                  StringBuilder val = new StringBuilder();
                  for (Map.Entry<String, String> colMapEntry : colMap.entrySet())
                    val.append('~').append(colMapEntry.getKey())
                       .append('=').append(colMapEntry.getValue()).append("~;");

                  if (val.length() != 0)
                    MetaDAO.ins2Datal(code, keyrMapEntry.getKey(), strMapEntry.getKey(), val.toString(),
                                      dataModel.getKdsInt(), dataModel.getDtAsDate());
                }
              }
            }
          }
        }
      }
    }
    return "0";
  }

  private String zGetUserInfo(String sarg1)
  {
    sarg1 = sarg1.toLowerCase();
    // данные операционной системы
    if (sarg1.equals("$os$"))
      return "'" + (Config.isWindows() ? "Windows" : "Linux") + "'";

    if (sarg1.equals("$pathseparator$"))
      return "'" + File.separator + "'";

    if (sarg1.equals("$daemon$"))
      return "'" + (daemon ? '1' : '0') + "'";

    // текущий сегмент
    if (sarg1.equals("$key_r$"))
      return "'" + zGetVar("$current$segment") + "'";

    if (sarg1.equals("$menupath$"))
    {
      if (daemon)
      {
        log.error("zGetUserInfo: {}", sarg1);
        // In daemon mode the menu path is not available, so processing of the form stops.
        throw new StopException("Для данной формы потоковая обработка невозможна");
      }
      else
        return "'" + menuPath + "'";
    }

    if (sarg1.equals("$fulltime$"))
      return "'" + LocalDateTime.now().format(SysUtils.dtfDATETIME_FORMATTER) + "'";

    if (sarg1.equals("$fullsystime$"))
      return "'" + OffsetDateTime.now(ZoneOffset.UTC).format(SysUtils.dtfDATETIME_FORMATTER) + "'";

    // ZoneOffset.compareTo orders offsets in descending order, so the sign is reversed. At +03:00
    // this gives "-180" minutes.
    if (sarg1.equals("$timezone$"))
      return "'" + Integer.toString(OffsetDateTime.now().getOffset().compareTo(ZoneOffset.UTC) / 60) + "'";

    if (sarg1.equals("$dbtype$"))
      return "'" + Config.getDbType() + "'";

    if (sarg1.equals("$dbtypensi$"))
      return "'" + Config.getDbTypeNsi() + "'";

    // The key was already lowercased, so the variable name is looked up in lower case: "$env$PATH"
    // reads "path".
    if (sarg1.startsWith("$env$"))
    {
      String value = System.getenv(sarg1.substring(5));
      if (value != null)
        return "'" + value + "'";
    }
    else if (sarg1.startsWith("$exec") || sarg1.equals("$usernote$"))
    {
      User user = profile.getUser();

      if (user != null)
      {
        if (sarg1.equals("$exec$"))
          return "'" + user.getName() + "'";

        if (sarg1.equals("$exec$fam"))
        {
          String fio = user.getName();
          int pos = fio.indexOf(' ');
          // The text before the first space. A name that starts with a space is returned whole.
          return "'" + (pos > 0 ? fio.substring(0, pos) : fio) + "'";
        }

        if (sarg1.equals("$execmail$"))
          return "'" + user.getEmail() + "'";

        if (sarg1.equals("$exectlf$"))
          return "'" + user.getPhone() + "'";

        if (sarg1.equals("$execpost$"))
          return "'" + (user.getPost().isEmpty() ? "Исполнитель" : user.getPost()) + "'";

        if (sarg1.equals("$usernote$"))
          return "'" + user.getDescription() + "'";

        log.warn("GetUserInfo: неизвестный параметр: '{}'", sarg1);
      }
      else
        log.error("GetUserInfo: отсутствует информация о пользователе");
    }

    // Unknown keys, unset variables and a missing user give "" with no quotes. Every other result
    // is wrapped in single quotes.
    return "";
  }

  // статус контроля формы по списку ошибок
  private String zGetCtrlStatus()
  {
    FormStatus formStatus = FormStatus.GREEN;

    List<String> ErrStrA = tlErrStrA.get();
    for (int i = 0; i < ErrStrA.size(); i++)
    {
      // A "!" anywhere makes the status RED at once. An empty list stays GREEN.
      if (ErrStrA.get(i).contains("!"))
        return FormStatus.RED.toString();

      if (ErrStrA.get(i).contains("?"))
        formStatus = FormStatus.YELLOW;
    }

    // Жёлтый оставляем жёлтым, а в остальных случаях возвращаем зелёный
    return formStatus.toString();
  }
}
