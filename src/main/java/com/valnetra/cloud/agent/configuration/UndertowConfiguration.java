/*
 * Builds the embedded Undertow servlet server from properties. It sets the port, the IO and worker
 * thread counts, and a request-limiting handler that wraps the whole handler chain. That handler
 * caps how many requests run at once and queues the rest.
 */
package com.valnetra.cloud.agent.configuration;

import io.undertow.server.handlers.RequestLimitingHandler;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UndertowConfiguration {

    @Value("${server.port}")
    private int port;

    /**
     * The defaults scale with CPU count; on 4 processors this gives 4 IO threads, 32 worker
     * threads and 160 concurrent requests.
     */
    @Value("${web.server.io.threads.pool.size:#{T(java.lang.Runtime).getRuntime().availableProcessors()}}")
    private int ioThreads;

    @Value("${web.server.worker.threads.pool.size:#{T(java.lang.Runtime).getRuntime().availableProcessors() * 8}}")
    private int workerThreads;

    @Value("${web.server.concurrent.requests.amount:#{T(java.lang.Runtime).getRuntime().availableProcessors() * 8 * 5}}")
    private int concurrentRequestsAmount;

    /**
     * Requests beyond the concurrency limit wait here, up to 10000 by default; once the queue is
     * full, new requests are rejected.
     */
    @Value("${web.server.request.queue.size:10000}")
    private int requestQueueSize;

    @Bean
    public UndertowServletWebServerFactory undertowServletWebServerFactory() {
        final UndertowServletWebServerFactory undertowContainer = new UndertowServletWebServerFactory();
        undertowContainer.setPort(port);
        // No access log is written regardless of other settings.
        undertowContainer.setAccessLogEnabled(false);
        undertowContainer.setIoThreads(ioThreads);
        undertowContainer.setWorkerThreads(workerThreads);
        // The limiter wraps the initial handler chain, so it applies to every request, including
        // those to paths that need no authentication.
        undertowContainer.addDeploymentInfoCustomizers(c ->
                c.addInitialHandlerChainWrapper(h ->
                        new RequestLimitingHandler(concurrentRequestsAmount, requestQueueSize, h)));
        return undertowContainer;
    }
}
