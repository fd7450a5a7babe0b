/*
 * Accumulates runtime statistics for a monitor and serializes them to JSON. started() must come
 * first: until then, and again after stopped() or reset(), processStart, processStop and
 * addTicketStat throw MonitorStatException. A process is open from processStart(name, time) until
 * processStop(name, time), which removes it from the map and adds its elapsed milliseconds to
 * processRunTime. addTicketStat is accepted only for an open name and adds the reported work time
 * and ticket counters. The load figure relates accumulated work time to completed plus
 * still-running process time.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.dto.ApiResult;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.process.base.exception.MonitorStatException;

/**
 * Every field gets a Lombok getter; fields marked JsonIgnore stay out of the JSON, while
 * getProcessLoad adds a computed process_load entry.
 */
@Getter
public class MonitorStat extends ApiResult {
    private static final Logger log = LoggerFactory.getLogger(MonitorStat.class);

    /** Состояние монитора */
    @JsonProperty("mon_status")
    private boolean started;
    /** Время запуска монитора */
    @JsonProperty("mon_start_time")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss")
    private LocalDateTime monStartTime;
    /** Время останова монитора */
    @JsonProperty("mon_stop_time")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss")
    private LocalDateTime monStopTime;
    /** Незавершенные процессы: имя процесса и время его старта */
    @JsonIgnore
    private final Map<String, Long> processStart = new HashMap<>();

    /** Время работы процессов */
    @JsonIgnore
    private long processRunTime;
    /** Время выполнения процессов */
    @JsonIgnore
    private long processWorkTime;

    /** Число обработанных пакетов */
    @JsonProperty("pack_count")
    private int packCount;
    /** Число пакетов с ошибками обработки */
    @JsonProperty("pack_count_err")
    private int packErrCount;
    /** Число пакетов с продолжительной обработкой */
    @JsonProperty("pack_count_cont")
    private int packContCount;

    /** Общий размер обработанных пакетов */
    @JsonProperty("pack_size")
    private long packAllSize;
    /** Максимальный размер пакета */
    @JsonProperty("pack_max_size")
    private long packMaxSize;

    /** Число обработанных файлов */
    @JsonProperty("file_count")
    private int packFileCount;
    /** Общий размер обработанных файлов */
    @JsonProperty("file_size")
    private long packFileAllSize;
    /** Максимальный размер файла */
    @JsonProperty("file_max_size")
    private long packFileMaxSize;

    /** Максимальное время обработки пакета */
    @JsonProperty("pack_max_time")
    private long packMaxTime;
    /** Максимальное время продолжительной обработки пакета */
    @JsonProperty("pack_max_time_cont")
    private long packContMaxTime;
    /** Общее время обработки пакетов с ошибками */
    @JsonIgnore
    private long packErrorAllTime;
    /** Общее время обработки пакетов без изменений */
    @JsonIgnore
    private long packNoAllTime;

    /**
     * Delegates to reset(), so a fresh instance starts in the same not-started, all-zero state as
     * a reset one.
     */
    public MonitorStat() {
        this.reset();
    }

    /**
     * Clears started as well, so after a reset every process call fails until started() is called
     * again. Open processes are dropped without their elapsed time being added.
     */
    public void reset() {
        this.started = false;
        this.monStartTime = null;
        this.monStopTime = null;
        this.processStart.clear();
        this.processRunTime = 0;
        this.processWorkTime = 0;
        this.packCount = 0;
        this.packErrCount = 0;
        this.packContCount = 0;
        this.packAllSize = 0;
        this.packMaxSize = 0;
        this.packFileCount = 0;
        this.packFileAllSize = 0;
        this.packFileMaxSize = 0;
        this.packMaxTime = 0;
        this.packContMaxTime = 0;
        this.packErrorAllTime = 0;
        this.packNoAllTime = 0;
    }

    @JsonProperty("process_load")
    public long getProcessLoad() {
        // Tekushee vremya
        long time = System.currentTimeMillis();
        // The open-process time is computed twice from the same timestamp, so the check and the
        // divisor agree. When nothing has run yet the divisor would be zero, so 0 is returned.
        // Example: 8000 ms completed, one open process started 2000 ms ago and 5000 ms of work
        // give 5000 * 100 / 10000 = 50; integer division drops any fraction.
        if((this.processRunTime + this.getProcessRunTime(time)) == 0)
            return 0;
        // Uspevaemost v realnom vremeni
        return this.processWorkTime * 100 / (this.processRunTime + this.getProcessRunTime(time));
    }

    /**
     * Same formula as getProcessLoad, but the caller supplies the reference time, so the result
     * does not depend on the clock.
     */
    @JsonIgnore
    public long getProcessLoadAtTime(long time) {
        if((this.processRunTime + this.getProcessRunTime(time)) == 0)
            return 0;
        // Uspevaemost v realnom vremeni
        return this.processWorkTime * 100 / (this.processRunTime + this.getProcessRunTime(time));
    }

    public void started() {
        // Dropping nanoseconds matches the second-precision JSON pattern and moves the start back
        // to the whole second. A process time taken after this call therefore always passes the
        // check in checkProcessStart.
        this.monStartTime = LocalDateTime.now().withNano(0);
        this.started = true;
    }

    /**
     * Counters and open processes are kept. With started false, processStop and addTicketStat now
     * throw, and open processes keep adding to the load until reset.
     */
    public void stopped() {
        this.monStopTime = LocalDateTime.now().withNano(0);
        this.started = false;
    }

    /**
     * Starting a name that is already open overwrites its start time, so the interval before the
     * second start is never counted.
     */
    public void processStart(String name, long time) throws MonitorStatException {
        // Проверка входных данных
        this.checkProcessStart(name, time);
        // Регистрация старта процесса
        this.processStart.put(name, time);
    }

    public void processStop(String name, long time) throws MonitorStatException {
        this.checkMonitorStart();
        // The entry is removed before the time check, so a stop time earlier than the start still
        // closes the process but adds nothing before the exception. An unknown name is ignored.
        Long startTime = this.processStart.remove(name);
        if(startTime != null) {
            // Проверка времени
            this.checkProcessTime(name, startTime, time);
            // Время работы процесса
            this.processRunTime += time - startTime;
        }
    }

    public void addTicketStat(String name, long time, TicketStat ticketStat) throws MonitorStatException {
        this.checkMonitorStart();
        this.checkProcessActive(name);
        this.checkTicketStat(ticketStat);

        // time is a duration of work in milliseconds, not a timestamp; it feeds the numerator of
        // the load.
        this.processWorkTime += time;

        this.packCount += ticketStat.getPackCount();
        this.packErrCount += ticketStat.getPackErrCount();
        this.packContCount += ticketStat.getPackContCount();
        this.packAllSize += ticketStat.getPackAllSize();
        // Sums accumulate across tickets while the max fields keep the largest value seen; int
        // counters wrap silently on overflow.
        this.packMaxSize = Math.max(this.packMaxSize, ticketStat.getPackMaxSize());

        this.packFileCount += ticketStat.getPackFileCount();
        this.packFileAllSize += ticketStat.getPackFileAllSize();
        this.packFileMaxSize = Math.max(this.packFileMaxSize, ticketStat.getPackFileMaxSize());

        this.packMaxTime = Math.max(this.packMaxTime, ticketStat.getPackMaxTime());
        this.packContMaxTime = Math.max(this.packContMaxTime, ticketStat.getPackContMaxTime());

        this.packErrorAllTime += ticketStat.getPackErrorAllTime();
        this.packNoAllTime += ticketStat.getPackNoAllTime();
    }

    // Lombok skips this getter because of the overload below
    public long getProcessRunTime() {
        return processRunTime;
    }

    private long getProcessRunTime(long currentTime) {
        // AtomicLong serves as a mutable accumulator because the lambda cannot assign a local.
        // Each open process adds currentTime minus its start, so a start later than currentTime
        // lowers the sum.
        AtomicLong result = new AtomicLong(0);
        this.processStart.values().forEach(t -> result.addAndGet(currentTime - t));
        return result.get();
    }

    private void checkMonitorStart() throws MonitorStatException {
        if(!this.started)
            throw new MonitorStatException("Монитор не запущен!");
    }

    private void checkProcessActive(String name) throws MonitorStatException {
        // Null is rejected explicitly because HashMap accepts a null key.
        if(name == null)
            throw new MonitorStatException("Имя процесса для маркера не указано!");
        if(!this.processStart.containsKey(name))
            throw new MonitorStatException(String.format("Процесс '%s' не запущен", name));
    }

    private void checkProcessStart(String name, long time) throws MonitorStatException {
        this.checkMonitorStart();
        if(time <= 0)
            throw new MonitorStatException(String.format("Некорректное время запуска процесса '%s': %d", name, time));
        // Both values are epoch milliseconds; a time equal to the monitor start is accepted.
        if(time < DateUtil.fromLocalDateTimeToEpochMs(this.monStartTime))
            throw new MonitorStatException(String.format("Время запуска процесса '%s' ранее времени запуска монитора!", name));
    }

    private void checkProcessTime(String name, Long startTime, long stopTime) throws MonitorStatException {
        if(startTime == null)
            throw new MonitorStatException("Отсутствует время старта процесса: " + name);
        // A stop time equal to the start is allowed and counts as zero.
        if(stopTime < startTime)
            throw new MonitorStatException("Некорректное время останова процесса: " + startTime + "/" + stopTime);
    }

    private void checkTicketStat(TicketStat ticketStat) throws MonitorStatException {
        if(ticketStat == null)
            throw new MonitorStatException("Статистика маркера не представлена!");
    }

    @Override
    public String toString() {
        // On a serialization error the message is logged and an empty string returned, so toString
        // does not throw JsonProcessingException.
        try {
            ObjectMapper mapper = MapperUtil.getJsonMapper();
            mapper.registerModule(new JavaTimeModule());
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error("MonitorStat mapper: {}", e.getMessage());
        }
        return "";
    }
}
