/*
 * Test job that sleeps through ten equal parts of a configurable delay, reporting progress after
 * each part. Parameters can make it throw an AsyncProcessException, raise an ArithmeticException
 * or set the waiting flag once progress reaches a given percent, and read decides whether the
 * result carries readable text. Values arrive as boxed numbers or strings and are converted by
 * getPositiveLong and getInt; other types fall back to the defaults.
 */
package ru.ixravik.delta.async.app.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;

@Service
public class WaitProcess implements AsyncProcess {
    private static final Logger log = LoggerFactory.getLogger(WaitProcess.class);

    @Override
    public AsyncProcessResult  start(Map<String, Object> args, AsyncProcessReport report) throws Exception {
        final long DEFAULT_DELAY = 10;
        final int DEFAULT_THROW = 0;
        final int DEFAULT_WAIT = 0;
        final int numParts = 10;
        // delay is in seconds; zero, negative or unparseable values give 10.
        long delay = getPositiveLong(args.get("delay"), DEFAULT_DELAY);
        int throwAfter = getInt(args.get("break"), DEFAULT_THROW);
        int waitAfter = getInt(args.get("wait"), DEFAULT_WAIT);
        int excAfter = getInt(args.get("exc"), DEFAULT_THROW);
        // A missing read key gives false.
        boolean read = Boolean.TRUE.equals(args.get("read"));

        // Part length in milliseconds, e.g. delay 10 gives 10000 / 10 = 1000 ms and delay 3 gives
        // 300 ms.
        long partDelay = (delay * 1000) / numParts;

        log.info("Wait Process {} with {}s and {}%/{}%", report.getProcessId(), delay, throwAfter, waitAfter);

        log.info("Wait Process begin test loop");
        long begms = System.currentTimeMillis();
        // Busy loop on the worker thread; the log line after it records how long it really took.
        activeSleepMs(1000);
        log.info("Wait Process end test loop {} ms", System.currentTimeMillis() - begms);



        report.setDesc(String.format("delay=%d, break=%d, read=%s wait=%s daemon=%s",
                delay, throwAfter, read, waitAfter, report.isDaemon()));
        report.setPercent(0);
        // Each part sleeps, then reports; the three triggers are checked in the order break, wait,
        // exc, so at the same percent break wins.
        for (int i=1; i<=numParts; i++)
        {
            try {
                Thread.sleep(partDelay);
            } catch (Exception e){
                log.info("Wait Process Exception: {}", e.getClass().getName());
                throw new AsyncProcessException("Process Terminated");
            }
            // With ten parts this is i*10, so percent runs 10, 20 … 100; break=25 first fires at
            // 30 (i=3).
            int curp = i*100/numParts;
            report.setPercent(curp);
            report.setInfo(String.format("Проценты: %d%%", curp));
            if (throwAfter>0 && throwAfter<=curp){
                // The exception carries result text only when read is true; otherwise getResult
                // gives null.
                throw new AsyncProcessException("Тестовое прерывание по исключению", read ? String.format("Прервано параметром после %d%%", throwAfter) : null);
            }
            if (waitAfter>0 && waitAfter<=curp){
                // The flag is set again on every later part; the loop itself does not pause.
                report.setWaitResponse(true);
            }
            if (excAfter>0 && excAfter<=curp){
                throwExc();
            }
        }
        // read=true gives ("Ok-r", text, needRead true); read=false gives ("Ok", null, needRead
        // false).
        return new AsyncProcessResult(read ? "Ok-r" : "Ok", read ? "Завершено успешно" : null, read);
    }

    @Override
    public String getTitle() {
        return "Тестовый процесс";
    }

    /**
     * The do-while bodies run at least once, so ms of 0 or less still performs one round of CNT
     * decrements.
     */
    private void activeSleepMs(long ms){
        final long CNT = 2110000;
        do {
            long mscnt = CNT;
            do {
                mscnt--;
            } while (mscnt>0);
            ms--;
        } while (ms>0);
    }

    /**
     * Only Long or numeric String values are read; anything else, including Integer, keeps the
     * default.
     */
    private long getPositiveLong(Object value, final long defvalue){
        long result = defvalue;
        if (value == null) return defvalue;
        if (value instanceof Long) result = (Long)value;
        else if (value instanceof String) {
            try {
                result = Long.parseLong((String)value);
            } catch (NumberFormatException nfe){

            }
        }
        // Non-positive results, including a parsed "0", fall back to the default.
        return (result > 0) ? result : defvalue;
    }

    /**
     * Unlike getPositiveLong, zero and negatives pass through; a bad string keeps the default.
     */
    private int getInt(Object value, final int defvalue){
        int result = defvalue;
        if (value == null) return defvalue;
        if (value instanceof Integer) result = (Integer) value;
        else if (value instanceof String) {
            try {
                result = Integer.parseInt((String) value);
            } catch (NumberFormatException nfe) {

            }
        }
        return result;
    }

    /**
     * Integer division by zero raises ArithmeticException, an unchecked failure outside
     * AsyncProcessException.
     */
    private void throwExc(){
        long d = 1/0;
    }
}
