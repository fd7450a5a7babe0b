/*
 * Logs a trace line prefixed "Startup: " for this bean's own initialization and for each Spring
 * Boot application event and Spring context event it listens to, with no other effect. The lines
 * show the order of lifecycle phases in the trace log: PostConstruct, then ContextRefreshed,
 * ApplicationStarted and ApplicationReady on a normal start, ApplicationFailed if startup fails,
 * and ContextClosed when the context closes, for example from SystemController's shutdown thread.
 */
package ru.ixravik.delta.foiv.app.service;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class StartupService {
    private static final Logger log = LoggerFactory.getLogger(StartupService.class);
    /**
     * Shared prefix of every message, so all lines of this service can be found with one search.
     */
    final String pref = "Startup: ";

    /**
     * Runs once after the bean is created and injected, which happens during context refresh and
     * so before ContextRefreshed is logged.
     */
    @PostConstruct
    void initPost() throws Exception{
        log.trace(pref + "PostConstruct");
    }


    /**
     * The last event of a successful start, published after ApplicationStarted.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initReady() throws Exception{
        log.trace(pref + "ApplicationReady");
    }

    @EventListener(ApplicationContextInitializedEvent.class)
    public void initApplicationContextInitialized(){
        log.trace(pref + "ApplicationContextInitialized");
    }

    @EventListener(ApplicationEnvironmentPreparedEvent.class)
    public void initApplicationEnvironmentPrepared(){
        log.trace(pref + "ApplicationEnvironmentPrepared");
    }
    /**
     * Published when startup throws, in place of ApplicationStarted and ApplicationReady.
     */
    @EventListener(ApplicationFailedEvent.class)
    public void initApplicationFailed(){
        log.trace(pref + "ApplicationFailed");
    }
    @EventListener(ApplicationPreparedEvent.class)
    public void initApplicationPrepared(){
        log.trace(pref + "ApplicationPrepared");
    }

    @EventListener(ApplicationStartedEvent.class)
    public void initApplicationStarted(){
        log.trace(pref + "ApplicationStarted");
    }
    @EventListener(ApplicationStartingEvent.class)
    public void initApplicationStarting(){
        log.trace(pref + "ApplicationStarting");
    }
    @EventListener(ContextRefreshedEvent.class)
    public void initRefreshed(){
        log.trace(pref + "ContextRefreshed");
    }
    @EventListener(ContextClosedEvent.class)
    public void initContextClosed(){
        log.trace(pref + "ContextClosed");
    }
    /**
     * ContextStarted and ContextStopped fire only on explicit start() and stop() calls on the
     * context, not on an ordinary refresh or close.
     */
    @EventListener(ContextStartedEvent.class)
    public void initContextStarted(){
        log.trace(pref + "ContextStarted");
    }
    @EventListener(ContextStoppedEvent.class)
    public void initContextStopped(){
        log.trace(pref + "ContextStopped");
    }
}
