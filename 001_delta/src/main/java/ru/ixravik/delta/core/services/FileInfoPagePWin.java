/*
 * Builds a control-protocol page for one form, date and organization code from the entries that
 * FrmCtrlEngine.get streams through callbacks, where each BiFunction call hands out a
 * ConsumerCtrlData that receives one entry at a time. Creation runs getDataPart, which counts
 * errors, warnings and messages and keeps every entry as a JSON object in a ListFC. That list
 * serves paging and the summary. The same entries are fetched again on demand: by getData as
 * grouped text lines for the text file, or straight into a streamed workbook for xlsx. Both files
 * are built once and cached under tempPath, and close deletes them and closes the lists.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.FileIO;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.ListFC;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.data.ProtocolControlStatus;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.services.FormDataEngine;
import ru.ixravik.delta.services.FrmCtrlEngine;

public class FileInfoPagePWin implements FileInfoPage {

	private static final Logger log  = LoggerFactory.getLogger(FileInfoPagePWin.class);
	public static final String FILENAME_TEXT = "p_win.txt";
	public static final String FILENAME_XLSX = "p_win.xlsx";
	
	/**
	 * Random for each instance, so every page gets its own identifier whatever its form or date.
	 */
	private final String fileId = UUID.randomUUID().toString();
	private final String code;
	private final String date;
	private final String bik;
	private final Supplier<String> supplierUsername;
	private final String header;
	private final File tempPath;
	/**
	 * Entries from getDataPart, one JSON object string each; it backs paging, size and the
	 * summary.
	 */
	private final List<String> listFCPart;
	/**
	 * Grouped text lines for the text file; null until create is given them, the short create
	 * overload loads them, or getFile does.
	 */
	private List<String> listFC;
	private final Counts counts;
	
	private File fileText;
	private File fileExcel;
	/**
	 * Name of whichever file was requested last, text or xlsx; null before either getFile call.
	 */
	private String fileName;
	private String fileNameText;
	private String fileNameExcel;
	/**
	 * Buffer reused by getFilePart and cleared on each call.
	 */
	private final JsonStringBuilder json = new JsonStringBuilder();

	public static FileInfoPagePWin create(final String code, final String date, final String bik, final Supplier<String> supplierUsername,
			final String operationTime, final String formName, final String organizationName, final File tempPath,
			final List<String> listFC) throws SQLException {
		// A null form name is looked up from the NAME column for the code and date. A null
		// organization name is looked up in the profile by bik, falling back to an empty string
		// with a warning.
		String 
			fformName = formName,
			orgName = organizationName;
		//если не задано название формы...
		if(fformName == null) {
			Map<String,Object> resList = MetaDAO.getColumnFromLdvFinApplByCodeAndBdate(code, date);
			fformName = MainLogic.getMapValue(resList, "NAME");
		}
		//если не задано имя организации...
		if(orgName == null) {
			EloBnk eloBnk = new ProfileComponent().getEloBnk(bik);
			if(eloBnk != null)
				orgName = eloBnk.getFname();
			else {
				log.warn("В профиле не найдена организация с номером {}", bik);
				orgName = "";
			}
		}
		// The protocol is read here, before the header is built, because the header needs its date
		// (T1) and the status derived from its counts (T3).
		Triple<String, List<String>, Counts> data = getDataPart(code, date, bik, tempPath);
		// The header starts with the protocol date, then ' / ' and operationTime only when that
		// time is given; with it null, the second %s takes an empty string. The status line
		// follows from the counts, e.g. 0 errors and 3 warnings give YELLOW.
		FileInfoPagePWin p_win = new FileInfoPagePWin(
				code, 
				date, 
				bik,
				supplierUsername,
				String.format("%s "+(operationTime != null ? "/ %s  " : "%s")+"Протокол проверки данных\r\n\r\n" + 
			            "      ФОРМА: %s %s\r\n" + 
						"ОРГАНИЗАЦИЯ: %s\r\n" + 
			            "       ДАТА: %s\r\n" + 
			            "\r\n" + 
						"Результат контроля: %s", data.getT1(), (operationTime != null ? operationTime : ""), MetaDAO.getOkud(code), fformName, orgName, date, data.getT3().getFormStatus().getName()), // date, time, code, form_name, form_company, date, result
				tempPath,
				data.getT2(),
				data.getT3());

		// A list given by the caller replaces lazy loading, so getFile writes it as is instead of
		// calling getData.
		if(listFC != null) {
			p_win.listFC = listFC;
		}
		
		return p_win;
	}

	public static FileInfoPagePWin create(final String code, final String date, final String bik, final Supplier<String> supplierUsername,
			final File tempPath) throws Exception {
		// Null names and operation time mean both names come from the lookups and the header has
		// no time part.
		final FileInfoPagePWin p_win = create(code, date, bik, supplierUsername, null, null, null, tempPath, null);
		// No entries stand for success only on a GREEN form: getData fails otherwise, as getFile does.
		if(p_win.size() == 0) {
			// Loading here makes a missing or never-run protocol fail at creation; on failure
			// close releases the JSON list from getDataPart before the exception propagates.
			try {
				p_win.listFC = getData(code, date, bik, tempPath);
			}
			catch(Exception e) {
				p_win.close();
				throw e;
			}
		}
		return p_win;
	}

	@Override
	public File getFile() throws IOException {
		// The text file is written once; later calls reuse it and only reset fileName.
		if(fileText == null) {
			if(listFC == null) {
				try {
					listFC = getData(code, date, bik, tempPath);
				}
				catch(Exception e) {
					// Checked exceptions from getData, including the missing-protocol ones, reach
					// the caller wrapped in IOException.
					throw new IOException(e);
				}
			}
			// Fixed name inside tempPath: two pages sharing one tempPath would write the same
			// file.
			fileText = new File(tempPath, FILENAME_TEXT);
			try(
				OutputStream outputStream = new FileOutputStream(fileText, false);
				Writer writer = new OutputStreamWriter(outputStream, SysUtils.csWindows1251);
			){
				// Windows-1251 with CRLF separators: the header, then each grouped entry on its
				// own line, with nothing after the last entry.
				writer.write(header);
				for(String value : listFC) {
					writer.write("\r\n");
					writer.write(value);
				}
			}
			// The download name comes from the CONTROL template, not from FILENAME_TEXT.
			fileNameText = getFileName(fileText);
		}
		fileName = fileNameText;
		return fileText;
	}

	@Override
	public File getFile(String format) throws IOException {
		// Any other format falls to the interface default.
		if("xlsx".equals(format)) {
			if(fileExcel == null) {
				fileExcel = new File(tempPath, FILENAME_XLSX);
				// A row window of 1 keeps only the latest row in memory and flushes earlier rows
				// to disk, so rows must be made strictly in order: header() runs before
				// FrmCtrlEngine.get, and no row is touched once the next one exists.
				try(SXSSFWorkbook workbookSAX = new SXSSFWorkbook(1);){
					SXSSFSheet currentSheetSAX = workbookSAX.createSheet("Протокол контроля");
					
					// The line counter and current row and cell live in this anonymous class and
					// are shared by header(), the column-title row and every entry row.
					var cbFunction = new BiFunction<String, String, FrmCtrlEngine.ConsumerCtrlData>(){
						private final String[] COLUMNS = new String[]{"Группа","Статус","Код","Текст"};
						private int line = 0;
						private boolean table_header=true;
						private Row row;
						private Cell cell;
		
						@Override
						public FrmCtrlEngine.ConsumerCtrlData apply(String key_r, String mdate) {
							// Column titles go into the row after the header block, on the first
							// apply call only, even if the engine calls apply again.
							if(table_header) {
								table_header = false;
								row = currentSheetSAX.createRow(line++);
								for(int i=0;i < COLUMNS.length; i++)
									cellValue(i, COLUMNS[i]);
							}
							return new FrmCtrlEngine.ConsumerCtrlData(){
			
								@Override
								public void accept(int status, String errno, String errtxt, String errgrp) {
									row = currentSheetSAX.createRow(line++);
									// The group is trimmed and a trailing ' -' dropped, e.g.
									// 'Totals -' becomes 'Totals'.
									if(errgrp != null) {
										errgrp = errgrp.trim();
										if(errgrp.endsWith(" -"))
											errgrp = errgrp.substring(0,errgrp.length()-2);
										cellValue(0, errgrp);
									}
									
									// Statuses 2 and 1 get a label; any other status leaves this
									// column empty.
									if (status == 2) {
										cellValue(1, ProtocolControlStatus.ERROR.getName());
									} else if (status == 1) {
										cellValue(1, ProtocolControlStatus.WARNING.getName());
									}
			
									if(errno != null)
										cellValue(2, errno);
										
									cellValue(3, errtxt.trim());
								}
								
							};
						}
						
						void header() {
							CellStyle style = workbookSAX.createCellStyle();
							style.setWrapText(true);
							style.setVerticalAlignment(VerticalAlignment.CENTER);
							row = currentSheetSAX.createRow(line++);
							// Counts down from 3 to 0, so after the loop cell is column 0, which
							// takes the header text before the four cells are merged.
							for(int i=COLUMNS.length;i-->0;) {
								cell = row.createCell(i);
								cell.setCellStyle(style);
							}
							cell.setCellValue(header);
							currentSheetSAX.addMergedRegion(new CellRangeAddress(0, 0, 0, COLUMNS.length-1));
							// Row height is in twentieths of a point, so 2700 is 135 points, room
							// for the multi-line header.
							row.setHeight((short)2700);
							// Skips a row, leaving row 1 blank between the header and the column
							// titles.
							line ++;
							// Width is in 1/256 of a character, so the text column is about 160
							// characters wide.
							currentSheetSAX.setColumnWidth(3, 256*160);
						}
						
						// A null value leaves the cell uncreated; an Integer is written as a
						// number and anything else is cast to String.
						private void cellValue(int id, Object value) {
							if(value != null) {
								cell = row.createCell(id);
								if(value instanceof Integer)
									cell.setCellValue((Integer)value);
								else
									cell.setCellValue((String)value);
							}
						}
					};
					cbFunction.header();
					FrmCtrlEngine.get(code, date, bik, cbFunction);
					
					POIXMLProperties.CoreProperties properties = workbookSAX. getXSSFWorkbook().getProperties().getCoreProperties();
					properties.setCreator("Расширение «Отчётность КО»");
					properties.setTitle("Протокол контроля");
					
					try (OutputStream outputStream = new FileOutputStream(fileExcel)) {
						 workbookSAX.write(outputStream);
					}
				}
				catch(SQLException e) {
					// Clearing fileExcel after a query failure makes the next call rebuild the
					// workbook instead of returning it.
					fileExcel = null;
					throw new IOException(e);
				}
				fileNameExcel = getFileName(fileExcel);
			}
			fileName = fileNameExcel;
			return fileExcel;
		}
		else
			return FileInfoPage.super.getFile(format);
	}

	@Override
	public String getFilePart(final int line, final int count) throws IOException {
		check(line, count);
		
		final int
			line_x = line - 1,
			count_x = Math.min(line_x+count, listFCPart.size());
		// The entries are already JSON objects, so the result is a JSON array of them.
		json.clear().beginArray();
		for(int i=line_x;i<count_x;i++) {
			json.append(listFCPart.get(i));
		}
		
		return json.endArray().toString();
	}

	@Override
	public ContentType getContentType() {
		return ContentType.APPLICATION_JSON;
	}

	@Override
	public void close() {
		// Deletes both cached files and closes the lists that are ListFC; other list types are
		// left alone.
		FileIO.deleteSilently(fileText);
		FileIO.deleteSilently(fileExcel);
		closeList(listFCPart);
		closeList(listFC);
	}

	private static void closeList(final List<String> list) {
		if(list instanceof ListFC) {
			try {
				((ListFC)list).close();
			}
			catch(Exception e) {
				log.warn("close list", e);
			}
		}
	}

	@Override
	public String getFileId() {
		return fileId;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	/**
	 * Возвращает статус результата проверки формы
	 * 
	 * @return FormStatus статус результата проверки формы;
	 */
	public FormStatus getFormStatus() {
		return counts.getFormStatus();
	}
	
	/**
	 * fileId here is whatever FileStorage returns when this page is registered, which happens on
	 * every call, not the fileId field; size is the number of JSON entries.
	 */
	public JsonStringBuilder getResult(JsonStringBuilder json) {
		return json
				.append("info", header)
		        .append("result", counts.getFormStatus().getId())
		        .append("fileId", FileStorage.putFileInfoStorage(this))
	        	.append("size", size())
		        .append("count_errors", counts.errors)
		        .append("count_warnings", counts.warnings)
		        .append("count_messages", counts.messages);
	}

	public String getResult() {
		JsonStringBuilder json = getResult(new JsonStringBuilder().begin());
		json.end();
        return json.toString();
	}

	private int size() {
		return listFCPart.size();
	}

	private static List<String> getData(
			final String code, 
			final String date, 
			final String bik, 
			final File tempPath) throws Exception {
		ListFC listFC = new ListFC(tempPath);
		var cbFunction = new BiFunction<String, String, FrmCtrlEngine.ConsumerCtrlData>(){
			// sb holds the block being built; group holds the group of the previous entry and
			// starts empty, so the first grouped entry flushes nothing.
			StringBuilder sb = new StringBuilder(2048); 
			String group = "";
			
			@Override
			public FrmCtrlEngine.ConsumerCtrlData apply(String key_r, String mdate) {
				return new FrmCtrlEngine.ConsumerCtrlData() {

					@Override
					public void accept(int status, String errno, String errtxt, String errgrp) {
						ProtocolControlStatus pcStatus;
						switch (status) {
							case 2: {
								pcStatus = ProtocolControlStatus.ERROR; 
								break;
							}
							case 1: {
								pcStatus = ProtocolControlStatus.WARNING; 
								break;
							}
							case 0: {
								pcStatus = ProtocolControlStatus.MESSAGE; 
								break;
							}
							default: {
								pcStatus = ProtocolControlStatus.MESSAGE; 
								log.warn("get(Неизвестный тип записи): status={}; errno={}; errtxt={}; errgrp={}", status, errno, errtxt, errgrp);
							}
						}
						// An entry whose non-null group matches the previous one joins the current
						// block. A null group on either side flushes, so each ungrouped entry
						// stands alone.
						if(errgrp != null && group != null) {
							if(!group.equals(errgrp)) {
								flush();
								group = errgrp;
							}
						}
						else {
							flush();
							group = errgrp;
						}
						// The first entry of a block opens with the status name and group, adding
						// ' - ' unless present, and later ones with a newline and tab. Status 2,
						// errno '12', text 'x', group 'G' opens a block as the error name then 'G
						// - ', newline, tab, '! (12) x'.
						if(sb.length() == 0) {
							sb.append(pcStatus.getName());
							if(errgrp != null) {
								sb.append(errgrp);
								if(errgrp.indexOf(" - ") < 0) {
									sb.append(" - ");
								}
								sb.append('\n').append('\t');
							}
						}
						else {
							sb.append('\n').append('\t');
						}
						switch(pcStatus) {
							case ERROR: {
								sb.append('!').append(' ');
								break;
							}
							case WARNING: {
								sb.append('?').append(' ');
								break;
							}
							default: {
								break;
							}
						}
						if(errno != null) {
							sb.append('(').append(errno).append(')');
						}
						sb.append(' ').append(errtxt);
					}
					
				};
			}
			
			void flush() {
				if(sb.length() > 0) {
					listFC.add(sb.toString());
					sb.setLength(0);
				}
			}
		};
		try {
			FrmCtrlEngine.get(code, date, bik, cbFunction);
		}
		catch(Exception e) {
			// The temp-backed list is closed before the engine's exception is rethrown.
			listFC.close();
			throw e;
		}
		// The last block is still in sb after the engine returns, so it is flushed here.
		cbFunction.flush();
		if(listFC.size()==0) {
			//запись не обнаружена - проверка давно была правильно или не проводилась
			int status = FormDataEngine.getStatus(code, date, bik);
			// An empty protocol counts as success only on GREEN; an unparsable status, NO or any
			// other status closes the list and throws.
			FormStatus formStatus = FormStatus.parse(FormDataEngine.getStatus(code, date, bik), null);
			if(formStatus == null) {
				listFC.close();
				throw new Exception("Неподдерживаемый статус состояния контроля: "+status);
			}
			if(!formStatus.equals(FormStatus.GREEN)) {
				//если форма не имеет статуса "зеленая" - выходим с ошибкой
				listFC.close();
				if(formStatus.equals(FormStatus.NO)) {
					throw new Exception("Контроль ещё не проводился");
				}
				else {
					throw new Exception("Протокол контроля не обнаружен в БД");
				}
			}
		}
		return listFC;
	}
	
	private static Triple<String, List<String>, Counts> getDataPart(
			final String code, 
			final String date, 
			final String bik, 
			final File tempPath) throws SQLException {
		var cbFunction = new BiFunction<String, String, FrmCtrlEngine.ConsumerCtrlData>(){
			// Each entry is counted by status (2 error, 1 warning, anything else a message) and
			// stored as a JSON object with status, code, text and group.
			private final List<String> listFC = new ListFC(tempPath); 
			private final Counts count = new Counts();
			private final JsonStringBuilder json = new JsonStringBuilder();
			private String dateProtocol;
			
			@Override
			public FrmCtrlEngine.ConsumerCtrlData apply(String key_r, String mdate) {
				// The mdate of the last apply call becomes the protocol date.
				dateProtocol = mdate;
				return new FrmCtrlEngine.ConsumerCtrlData() {

					@Override
					public void accept(int status, String errno, String errtxt, String errgrp) {
						switch (status) {
							case 2: //error
								count.errors ++;
								break;
							case 1: //warning
								count.warnings ++;
								break;
							default:
								count.messages ++;
								break;
						}

						json.clear()
							.begin()
							.append("status", status)
							.append("code", errno)
							.append("text", errtxt)
							.append("group", errgrp)
							.end();
						
						listFC.add(json.toString());
					}
					
				};
			}
			
			Triple<String, List<String>, Counts> getResult(){
				// With no apply call the date falls back to the current local time.
				return new Triple<>(dateProtocol!=null ? dateProtocol : SysUtils.dfLOCAL_DATETIME.format(new Date()), listFC, count); 
			}
		};
		FrmCtrlEngine.get(code, date, bik, cbFunction, true);
		return cbFunction.getResult();
	}

	private static class Counts {
		private int errors;
		private int warnings;
		private int messages;
		
		/**
		 * Errors outrank warnings and messages never change the result, e.g. 0 errors, 0 warnings
		 * and 5 messages give GREEN.
		 */
		private FormStatus getFormStatus() {
			if (errors > 0) {
				return FormStatus.RED;
			}
			if (warnings > 0) {
				return FormStatus.YELLOW;
			}
			return FormStatus.GREEN;
		}
	}

	/**
	 * Any template failure is rethrown as IOException, and only the last path component of the
	 * result is kept.
	 */
	private String getFileName(final File file) throws IOException {
		try {
			return new File(FileNameTemplate.get(
				TemplateFileName.CONTROL,
				code,
				date,
				bik,
				file,
				supplierUsername
			)).getName();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private FileInfoPagePWin(
			final String code, 
			final String date, 
			final String bik, 
			final Supplier<String> supplierUsername, 
			final String header,
			final File tempPath,
			final List<String> listFC,
			final Counts counts) {
		super();
		this.code = code;
		this.date = date;
		this.bik = bik;
		this.supplierUsername = supplierUsername;
		this.header = header;
		this.tempPath = tempPath;
		// listFCPart is fixed here, while listFC stays null until it is supplied or loaded.
		this.listFCPart = listFC;
		this.counts = counts;
	}

}
