/*
 * Identifies one processing task for a bank, exchange type and direction by a composite id of the
 * form strId-itvId-dir. The constructor builds the id through makeId, and the static
 * splitAndReturn helpers parse it back. Alongside the final identity fields, the ticket holds
 * per-run state: a nanosecond start stamp, an error text and lazily created statistics. reset()
 * starts a run by renewing the stamp and clearing the error and statistics. getWorkMillis and
 * isStaySufficient measure time from that stamp.
 */
package ru.ixravik.delta.foiv.process.base.model;

import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.TicketStat;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;

/*
 * Идентификатор задания на обработку для конкретного банка,
 * ИТВ и направления обмена
 */
public final class WorkTicket {

	/**
	 * Positions of the three parts in an id split on '-'.
	 */
	static final int STRID_IDX = 0;
	static final int ITVID_IDX = 1;
	static final int ITVDIR_IDX = 2;
	
	// время создания/возобновления задания в наносекундах
	private long genNanoTime = 0L;

	// счетчик генерации заявки
	private final long genId;

	// идентификатор задачи
	private final String id;
	private final String strId;
	private final int intId;
	private final FoivItv foivItv;
	private final ItvDir itvDir;

	// информация об ошибке обработки заявки
	private String systemError = null;
	
	// сбор статистики
	private TicketStat ticketStat = null;

	public static WorkTicket getInstance(long genId, int regnum, int depnum,
			FoivItv foivItv, ItvDir itvDir)
					throws BankIdCheckException, WorkTicketException {
		return new WorkTicket(genId, regnum, depnum, foivItv, itvDir);
	}

	public static String makeId(String strId, FoivItv foivItv, ItvDir itvDir)
			throws BankIdCheckException, WorkTicketException {
		BankIdUtil.checkStrId(strId);
		// The id is built only when both the exchange type and the direction are set; otherwise
		// WorkTicketException is thrown.
		if (foivItv != null && itvDir != null) {
			return strId + "-" + foivItv.getId() + "-" + itvDir.toString();
		}
		throw new WorkTicketException("Не задан ИТВ или направление обмена");
	}

	public String getFoivItvId() {
		// Construction goes through makeId, which rejects a null foivItv, so this call cannot hit
		// null.
		return getFoivItv().getId();
	}

	public String getItvDirId() {
		return getItvDir().toString();
	}

	public static String getStrIdFromId(String ticketId) throws WorkTicketException {
		return splitAndReturn(ticketId, STRID_IDX);
	}

	public static String getItvIdFromId(String ticketId) throws WorkTicketException {
		return splitAndReturn(ticketId, ITVID_IDX);
	}

	public static String getItvDirFromId(String ticketId) throws WorkTicketException {
		return splitAndReturn(ticketId, ITVDIR_IDX);
	}

	private static String splitAndReturn(String ticketId, final int part) throws WorkTicketException {
		if (ticketId == null) {
			throw new WorkTicketException("Идентификатор маркера не задан");
		}
		if (part != STRID_IDX && part != ITVID_IDX && part != ITVDIR_IDX) {
			throw new WorkTicketException("Некорректный компонент маркера " + part);
		}
		// The split must yield exactly three parts, so an id with an extra '-' inside any part is
		// rejected.
		String[] parts = ticketId.split("-");
		if (parts.length != 3) {
			throw new WorkTicketException("Некорректный идентификатор маркера " + ticketId);
		}
		return parts[part];
	}

	public static boolean isMatchId(String ticketId, String strId) {
		if (ticketId == null) {
			return false;
		}
		// A plain prefix test against strId; a null ticketId returns false instead of throwing.
		return ticketId.startsWith(strId);
	}

	/**
	 * Both forms of the bank id are derived from regnum and depnum. An invalid bank id or a
	 * missing type or direction makes construction fail.
	 */
	private WorkTicket(long genId, int regnum, int depnum, 
			FoivItv foivItv, ItvDir itvDir) throws BankIdCheckException, WorkTicketException {
		// генерация задания
		this.genId = genId;
		// участник обмена
		this.strId = BankIdUtil.strIdFromNums(regnum, depnum);
		this.intId = BankIdUtil.intIdFromNums(regnum, depnum);
		this.foivItv = foivItv;
		this.itvDir = itvDir;
		// идентификатор задачи
		this.id = makeId(this.strId, this.foivItv, this.itvDir);
	}

	public WorkTicket reset() {
		// Starting a new run discards the previous run's error and statistics, so they never leak
		// into the next one.
		genNanoTime = System.nanoTime();
		ticketStat = null;
		systemError = null;
		return this;
	}

	public WorkTicket resetInterval() {
		// Clears only the stamp; the error text and statistics are kept.
		genNanoTime = 0L;
		return this;
	}

	public long getWorkMillis() {
		// Elapsed time since the stamp, clamped at zero and truncated to whole milliseconds; for
		// example, 2,500,000 ns gives 2.
		return Math.max(System.nanoTime() - genNanoTime, 0L) / 1_000_000L;
	}

	public boolean isStaySufficient(int sec) {
		// Multiplying by a long literal widens sec to long, so large values do not overflow int.
		// For example, sec=3 requires now ≥ stamp + 3,000,000,000 ns.
		return (genNanoTime + sec * 1_000_000_000L <= System.nanoTime());
	}

	public boolean isSystemError() {
		return (systemError != null);
	}
	public SuspendedTid getSuspendedTid() {
		// Meant for use only after a non-null error has been set; the assert is checked only when
		// assertions are enabled.
		assert isSystemError();
		return new SuspendedTid(getId(), getSystemError());
	}

	public boolean isTicketStat() {
		return (ticketStat != null);
	}

	public TicketStat createOrGetTicketStat() {
		// Statistics are created on first request and kept until reset() clears them.
		if (!isTicketStat()) {
			ticketStat = new TicketStat();
		};
		return ticketStat;
	}

	public long getGenId() {
		return genId;
	}

	public String getId() {
		return id;
	}

	public String getStrId() {
		return strId;
	}

	public int getIntId() {
		return intId;
	}

	public FoivItv getFoivItv() {
		return foivItv;
	}

	public ItvDir getItvDir() {
		return itvDir;
	}

	public String getSystemError() {
		return systemError;
	}

	public void setSystemError(final String systemError) {
		this.systemError = systemError;
	}
}
