/*
 * Tests the async process lifecycle in a small Spring context built once for the class. They cover
 * a wait process started through the controller, a suspended daemon resumed by clearing its wait
 * flag, a cancelled process, two failing processes and one without a result. Processes are started
 * through AsyncProcessService or StartProcessController and observed through waitExiting, the
 * service getters and ProcessController, while the notification mock records start and end
 * messages. All tests share one context and one mock, so a verification can match a call made by
 * any test in the class.
 */
package ru.ixravik.delta.async.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.async.app.service.NsiProcess;
import ru.ixravik.delta.async.app.service.WaitProcess;
import ru.ixravik.delta.async.config.AsyncConfiguration;
import ru.ixravik.delta.async.controller.ProcessController;
import ru.ixravik.delta.async.controller.StartProcessController;
import ru.ixravik.delta.async.model.ProcessData;
import ru.ixravik.delta.async.model.ProcessResult;
import ru.ixravik.delta.async.service.AsyncProcessService;
import ru.ixravik.delta.common.config.KoTestContext;
import ru.ixravik.delta.psd.db.model.UserInfo;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * Async process lifecycle as the program joins it: the @Async executor of AsyncConfiguration,
 * AsyncService, ProcessService, AsyncProcessService and the two controllers. Only the user lookup
 * (shell/DB) and the notification sink are mocks.
 */
class ProcessServiceTest {

    /**
     * Upper bound in milliseconds, 20 seconds, for every wait on exit or suspension and every
     * delayed notification check.
     */
    private static final long WAIT_MS = 20_000;

    @TempDir
    static Path userDir;

    static AnnotationConfigApplicationContext ctx;
    /**
     * Static, so the mock handed to the context is the same one the tests verify.
     */
    static NotificationService notices = mock(NotificationService.class);
    static AsyncProcessService async;
    static ProcessController processController;

    @BeforeAll
    static void start() {
        UserRoleService users = mock(UserRoleService.class);
        when(users.getUser()).thenReturn(UserInfo.builder().name("operator").build());
        // With this property set to false, the first test expects its wait process not to be a
        // daemon, while runAsyncProcessDaemon still yields one.
        ctx = KoTestContext.start(userDir, Map.of("app.deltako.async.daemon", "false"), c -> {
            c.register(AsyncConfiguration.class, AsyncService.class, ProcessService.class, AsyncProcessService.class,
                ProcessController.class, StartProcessController.class, WaitProcess.class);
            c.getBeanFactory().registerSingleton("notificationService", notices);
            c.getBeanFactory().registerSingleton("userRoleService", users);
            // The user lookup, the notification sink and the NSI process are registered as ready
            // singletons, so these beans come from mocks and not from the shell or the database.
            c.getBeanFactory().registerSingleton("nsiProcess", mock(NsiProcess.class));
        });
        async = ctx.getBean(AsyncProcessService.class);
        processController = ctx.getBean(ProcessController.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void waitProcessRunsToItsResultThroughTheRoutes() {
        ResponseEntity<?> started = ctx.getBean(StartProcessController.class).runWaitProcess(1, 0, 0, 0, true, false);
        assertThat(started.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The start route returns the new process id as its body.
        String id = (String) started.getBody();

        ProcessData data = (ProcessData) processController.getProcess(id).getBody();
        assertThat(data.getProcessTitle()).isEqualTo("Тестовый процесс");
        // The owner comes from the mocked user lookup.
        assertThat(data.getProcessOwner()).isEqualTo("operator");
        assertThat(async.isDaemon(id)).isFalse();

        assertThat(async.waitExiting(id, WAIT_MS)).isTrue();
        assertThat(processController.isExitedProcess(id).getBody()).isEqualTo("Yes");
        assertThat(async.getPercent(id)).isEqualTo(100);
        verify(notices).sendMessage(eq(NoticeTopic.ASYNC_START), eq("Тестовый процесс"), anyMap());
        // The end notice carries the result message "Ok-r" and is awaited with a timeout rather
        // than checked at once.
        verify(notices, timeout(WAIT_MS)).sendMessage(eq(NoticeTopic.ASYNC_END), eq("Ok-r"), anyMap());

        // a result to read keeps the process until it was read
        processController.deleteProcessList();
        assertThat(processController.getProcess(id).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Reading the result makes the entry removable, so the second delete drops it and the
        // route then answers 204.
        ProcessResult result = (ProcessResult) processController.getProcessResult(id).getBody();
        assertThat(result.getMessage()).isEqualTo("Ok-r");
        assertThat(result.getResult()).isEqualTo("Завершено успешно");
        processController.deleteProcessList();
        assertThat(processController.getProcess(id).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void suspendedProcessResumesWhenTheWaitFlagIsCleared() throws Exception {
        // The body reports 150 percent, sets the wait flag and checks it every 10 ms until the
        // flag is cleared, then returns "resumed".
        String id = async.runAsyncProcessDaemon(new AsyncProcess() {
            public String getTitle() {
                return "suspend";
            }

            public AsyncProcessResult start(Map<String, Object> params, AsyncProcessReport report)
                throws Exception {
                report.setPercent(150);
                report.setWaitResponse(true);
                while (report.isWaitResponse()) {
                    Thread.sleep(10);
                }
                return new AsyncProcessResult("resumed");
            }
        }, null);

        assertThat(async.isDaemon(id)).isTrue();
        long end = System.currentTimeMillis() + WAIT_MS;
        // Polls every 10 ms until the service reports the process suspended or WAIT_MS passes.
        while (!async.isSuspended(id) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertThat(processController.isSuspendedProcess(id).getBody()).isEqualTo("Yes");
        // A reported 150 comes back as 100.
        assertThat(async.getPercent(id)).as("percent is capped").isEqualTo(100);
        // While the process is suspended, waiting 50 ms for a resume returns false and the process
        // has not exited.
        assertThat(async.waitResuming(id, 50)).isFalse();
        assertThat(async.isExited(id)).isFalse();

        // Clearing the flag through the controller answers "No" and lets the body's loop end.
        assertThat(processController.setSuspendedProcess(id, false).getBody()).isEqualTo("No");
        assertThat(async.waitExiting(id, WAIT_MS)).isTrue();
        assertThat(async.getResult(id).getMessage()).isEqualTo("resumed");
        // a message-only result may be removed at once
        processController.deleteProcessList();
        assertThat(processController.getProcess(id).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void cancelledProcessEndsAsInterruptedByUser() throws Exception {
        // The latch shows that the body has started, so the cancel hits a running task.
        CountDownLatch running = new CountDownLatch(1);
        String id = async.runAsyncProcess(process("long", () -> {
            running.countDown();
            // Sleeps far longer than WAIT_MS, so only the cancel can make the process exit within
            // the waits below.
            Thread.sleep(60_000);
            return new AsyncProcessResult("late");
        }), null);
        assertThat(running.await(WAIT_MS, TimeUnit.MILLISECONDS)).isTrue();
        // A running process has no result yet, so the service answers with a not-exited message
        // instead.
        assertThat(async.getResult(id).getMessage()).isEqualTo("Process '" + id + "' not exited");

        assertThat((String) processController.cancelProcess(id).getBody()).isEqualTo("long with Id " + id + " canceled");
        assertThat(async.waitExiting(id, WAIT_MS)).isTrue();
        ProcessData data = (ProcessData) processController.getProcess(id).getBody();
        assertThat(data.isCanceled()).isTrue();
        assertThat(data.isExited()).isTrue();
        // The interrupted body never returns "late"; the result carries the cancel message.
        assertThat(async.getResult(id).getMessage()).isEqualTo("Прерван пользователем");
    }

    @Test
    void failedProcessKeepsItsMessageAndTheTextToRead() throws Exception {
        // AsyncProcessException supplies both the short message and the longer text kept as the
        // result.
        String failed = async.runAsyncProcess(process("fail", () -> {
            throw new AsyncProcessException("Ошибка загрузки", "подробности");
        }), null);
        // Any other exception ends the process with its own message, "boom", which is also sent as
        // the end notice.
        String crashed = async.runAsyncProcess(process("crash", () -> {
            throw new IllegalStateException("boom");
        }), null);
        assertThat(async.waitExiting(failed, WAIT_MS)).isTrue();
        assertThat(async.waitExiting(crashed, WAIT_MS)).isTrue();

        ProcessData failedData = (ProcessData) processController.getProcess(failed).getBody();
        assertThat(failedData.getResult()).isEqualTo("Ошибка загрузки");
        assertThat(failedData.isCanDelete()).as("text to read keeps the entry").isFalse();
        ProcessResult result = async.getResult(failed);
        assertThat(result.getMessage()).isEqualTo("Ошибка загрузки");
        assertThat(result.getResult()).isEqualTo("подробности");

        assertThat(async.getResult(crashed).getMessage()).isEqualTo("boom");
        verify(notices, timeout(WAIT_MS)).sendMessage(eq(NoticeTopic.ASYNC_END), eq("boom"), any());
    }

    @Test
    void processWithoutResultEndsAndIsAnnounced() throws Exception {
        // A null result still lets the process exit, and the end notice is sent with a null
        // message.
        String id = async.runAsyncProcess(process("empty", () -> null), null);
        assertThat(async.waitExiting(id, WAIT_MS)).isTrue();
        verify(notices, timeout(WAIT_MS)).sendMessage(eq(NoticeTopic.ASYNC_END), isNull(), any());
    }

    /**
     * Lets a test body throw checked exceptions, such as the InterruptedException from
     * Thread.sleep, which a Supplier would not allow.
     */
    interface Body {
        AsyncProcessResult run() throws Exception;
    }

    /**
     * Wraps a title and a body into an AsyncProcess that ignores its params and report.
     */
    private static AsyncProcess process(String title, Body body) {
        return new AsyncProcess() {
            public String getTitle() {
                return title;
            }

            public AsyncProcessResult start(Map<String, Object> params, AsyncProcessReport report)
                throws Exception {
                return body.run();
            }
        };
    }
}
