/*
 * Publishes a formed report file to the shell's report registry. reportPull finds the stored
 * report for bik, date and form code or builds a new one. reportSet marks it formed and attaches
 * the file, route, signature option and user list. reportPush then creates or updates it. sendLk
 * additionally packages the report and sends it to the personal cabinet, and isAlreadySend asks
 * the shell over REST whether the report is already formed. Dates arrive as yyyy-MM-dd strings and
 * are converted for the shell where needed.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.psd.db.dto.EloReq;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.service.FormLoadService;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatuses;
import ru.ixravik.delta.psd.shellapi.model.report.Report;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutOptions;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutTypes;
import ru.ixravik.delta.psd.shellapi.service.ReportService;

/* Сервис вызова АРМ ПСД */
@Service
class ReportServiceEx {
	private static final Logger log = LoggerFactory.getLogger(ReportServiceEx.class);
	
	@Autowired private ConfigProperties configProperties;
	@Autowired private SecurityService securityService;
	@Autowired private ReportService reportService;
	@Autowired private FormLoadService formLoadService;
	@Autowired private UserRoleService userRoleService;

	/**
	 * Order matters: the output type is set before pushing, and the report must be pushed first so
	 * that it has an id for packaging.
	 */
	void sendLk(String bik, String date, String code, String route, String fileName) throws Exception {
		log.info("SendLK: bik={}; date={}; code={}; route={}; fileName={}", bik, date, code, route, fileName);
		Report report = reportPull(bik, date, code);
		reportSet(report, route, fileName);
		report.setOutTypesEnum(Arrays.asList(TpkgOutTypes.LK));
		reportPush(report);
		List<Integer> packageIds = reportService.packageReportForPersonalCabinet(report.getId(), TpkgOutOptions.F1);
		reportService.sendPackageToPersonalCabinet(packageIds, getSubject(code, report.getOkud()));
	}

	/**
	 * Same steps as sendLk without the personal-cabinet output type, packaging or sending.
	 */
	void sendFile(String bik, String date, String code, String route, String fileName) throws Exception {
		log.info("sendFile: bik={}; date={}; code={}; route={}", bik, date, code, route);
		Report report = reportPull(bik, date, code);
		reportSet(report, route, fileName);
		reportPush(report);
	}

	/**
	 * Parses the yyyy-MM-dd string and delegates to the LocalDate overload, whose lookup failures
	 * fall back to a placeholder name.
	 */
	String getReportName(String date, String code) {
		return getReportName(LocalDate.parse(date), code);
	}

	/* true - уже отправлялся */
	boolean isAlreadySend(String bik, String date, String code) {
		log.info("isAlreadySend: bik={}; date={}; code={}", bik, toShellDate(date), code);
		return query("/report-reestr-api/is-formed-by-4", bik, date, code, Boolean.class);
	}

	/**
	 * Builds a GET against the configured shell URL plus path, with the date converted to
	 * dd.MM.yyyy and the configured plugin id added, and returns the response body as
	 * responseType.
	 */
	private <T> T query(String url, String bik, String date, String code, Class<T> responseType) {
		UriComponentsBuilder uri = UriComponentsBuilder
				.fromHttpUrl(configProperties.getShellUrl() + url)
				.queryParam("bic", bik)
				.queryParam("dateReport", toShellDate(date))
				.queryParam("formCode", code)
				.queryParam("pluginId", configProperties.getPluginId());
		log.debug("query: {}", uri.toUriString());
		return securityService.getRestTemplate().getForEntity(uri.toUriString(), responseType).getBody();
	}

	/**
	 * A stored report only gets a new modification time. A built one has no id yet, which later
	 * makes reportPush create it.
	 */
	private Report reportPull(String bik, String date, String code) throws Exception {
		LocalDate localDate = LocalDate.parse(date);
		Report report = reportService.getReport(code, bik, localDate);
		if (report == null) {
			report = Report.builder()
					.bic(bik)
					.dateReport(localDate)
					.formCode(code)
					.repName(getReportName(localDate, code))
					.okud(MetaDAO.getOkud(code))
					.dateCreate(LocalDateTime.now())
					.build();
		} else {
			report.setDateModif(LocalDateTime.now());
		}
		return report;
	}

	private void reportSet(Report report, String route, String fileName) throws Exception {
		int signOptionId = XMLHelper.getFormSign(fileName);
		// The bik must parse as an integer here, otherwise NumberFormatException reaches the
		// caller.
		String[] usersAccess = userRoleService.getUserList(report.getFormCode(), Integer.valueOf(report.getBic()));
		log.info("reportSet: status={}; sign={}; usersAccess={}", RepStatuses.FORMED, signOptionId, usersAccess);

		report.setStatusReportEnum(RepStatuses.FORMED);
		report.setPcRoute(route);
		// The path is split into its parent directory and bare file name; for a name without a
		// directory, getParent gives null.
		File file = new File(fileName);
		report.setFileDir(file.getParent());
		report.setFileName(file.getName());
		report.setSignOptionId(signOptionId);
		report.setUsersAccess(usersAccess);
	}

	private void reportPush(Report report) throws Exception {
		// A null id means the report came from the builder in reportPull.
		if (report.getId() == null) {
			report.setId(reportService.createReport(report));
		} else {
			reportService.updateReport(report);
		}
	}

	private String getReportName(LocalDate date, String code) {
		try {
			// The date is taken at midnight in the system time zone for the lookup; any failure,
			// including a null result, is logged and yields the placeholder name.
			LdvFinAppl ldvFinAppl = formLoadService.getEloActive(new EloReq(code, Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())));
			return ldvFinAppl.getName();
		} catch (Exception e) {
			log.error(e.getMessage());
			return "Не определено";
		}
	}

	private static String getSubject(String code, String okud) {
		// Puts the OKUD in the subject when it is non-empty, otherwise the form code.
		return String.format("Отчёт %s", okud != null && !okud.isEmpty() ? okud : code);
	}

	/**
	 * Expects at least ten characters in yyyy-MM-dd layout, since day, month and year are cut at
	 * fixed offsets; a shorter string throws StringIndexOutOfBoundsException.
	 */
	private static String toShellDate(String date) {
		// 2022-07-04 ==> 04.07.2022
		return date.substring(8, 10) + '.' + date.substring(5, 7) + '.' + date.substring(0, 4);
	}
}
