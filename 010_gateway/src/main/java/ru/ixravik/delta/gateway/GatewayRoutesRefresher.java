/*
 * Publishes Spring Cloud Gateway's RefreshRoutesEvent on demand, using the publisher Spring
 * injects through ApplicationEventPublisherAware; if none was set, refreshRoutes does nothing.
 */
package ru.ixravik.delta.gateway;

import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

@Component
public class GatewayRoutesRefresher implements ApplicationEventPublisherAware {
	ApplicationEventPublisher publisher;

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.publisher = applicationEventPublisher;
	}

	public void refreshRoutes() {
		if (this.publisher != null) {
			this.publisher.publishEvent(new RefreshRoutesEvent(this));
		}
	}
}
