/*
 * Tests the RPC client and server interceptors across a real thread hop. The server side is a
 * Function proxied with AspectJ advice that calls the server interceptor around apply, and it
 * answers with whatever trace id the MDC holds on the server thread. callRemote runs that proxy on
 * a single-thread executor and waits for it, so spans are complete before assertions. With null
 * URLs the spans go to the log, where ReportedSpans reads them. The last test instead gives a URL
 * and checks that spans from all three interceptor kinds reach a loopback collector and none are
 * logged.
 */
package com.veldanor.lang.brave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.kristofa.brave.IdConversion;
import com.hsjry.lang.common.base.HsjryRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

public class TinyRpcInterceptorTest {

    @Rule public final ReportedSpans reported = new ReportedSpans();

    /**
     * The test expects a null URL and a null name to leave spans in the log rather than sending
     * them anywhere.
     */
    private final TinyRpcClientInterceptor client = new TinyRpcClientInterceptor(null, null);

    /**
     * Shut down after each test in stopRemote.
     */
    private final ExecutorService remote = Executors.newSingleThreadExecutor();

    /** The remote service, advised as the server side of a Tiny RPC call; it answers the MDC's trace id. */
    private final Function<HsjryRequest, String> service = advised(new TinyRpcServerInterceptor(null, null));

    /**
     * The target's answer is the MDC trace id seen inside the advice, which lets tests check what
     * the server interceptor put into the MDC; a request sampled "0" yields null.
     */
    private static Function<HsjryRequest, String> advised(TinyRpcServerInterceptor interceptor) {
        AspectJProxyFactory factory = new AspectJProxyFactory(
                (Function<HsjryRequest, String>) request -> MDC.get(BravePropagationKeys.TraceId));
        factory.addAspect(new ServerAdvice(interceptor));
        return factory.getProxy();
    }

    @Aspect
    public static class ServerAdvice {
        private final TinyRpcServerInterceptor interceptor;

        ServerAdvice(TinyRpcServerInterceptor interceptor) {
            this.interceptor = interceptor;
        }

        /**
         * Matches Function.apply on the proxy, so every call through the returned Function is
         * advised.
         */
        @Around("execution(* apply(..))")
        public Object around(ProceedingJoinPoint jp) throws Throwable {
            interceptor.preHandler(jp);
            Object result = jp.proceed();
            interceptor.postHandler(result);
            return result;
        }
    }

    @After
    public void stopRemote() {
        remote.shutdownNow();
    }

    private String callRemote(HsjryRequest request) throws Exception {
        // Blocking on get means the server's postHandler has run, and its span is reported, before
        // the caller goes on.
        return remote.submit(() -> service.apply(request)).get();
    }

    @Test
    public void clientCallCarriesTraceToServer() throws Exception {
        HsjryRequest request = new HsjryRequest();
        request.setServiceScence(() -> "loanApply");

        // The request sits second among the arguments; the test expects the client to find it
        // regardless of position.
        client.preHandler(new Object[] {"other", request});
        Map map = request.getZipkinSpanMap();
        // After preHandler the request's map carries sampled "1" and the same trace and span ids
        // that were put into the caller's MDC.
        assertEquals("1", map.get(BravePropagationKeys.Sampled));
        assertEquals(map.get(BravePropagationKeys.TraceId), MDC.get(BravePropagationKeys.TraceId));
        assertEquals(map.get(BravePropagationKeys.SpanId), MDC.get(BravePropagationKeys.SpanId));

        String serverTraceId = callRemote(request);
        client.postHandler("ok");

        Span clientSpan = reported.only(Span.Kind.CLIENT);
        Span serverSpan = reported.only(Span.Kind.SERVER);
        // The client span takes the scene description lowercased; the server span takes the
        // advised method's name.
        assertEquals("loanapply", clientSpan.name());
        assertEquals("apply", serverSpan.name());
        // Ids are compared as numbers, so a difference only in how the hex is written cannot fail
        // the test.
        assertEquals(IdConversion.convertToLong((String) map.get(BravePropagationKeys.TraceId)),
                IdConversion.convertToLong(clientSpan.traceId()));
        assertEquals(clientSpan.traceId(), serverSpan.traceId());
        // Client and server share one span id, the server joining the client's span rather than
        // starting a child.
        assertEquals(clientSpan.id(), serverSpan.id());
        assertEquals(IdConversion.convertToLong(clientSpan.traceId()), IdConversion.convertToLong(serverTraceId));
    }

    /**
     * Pairs consecutive arguments as key and value, e.g. ("a", "1", "b", "2") gives {a=1, b=2}; an
     * odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static HsjryRequest withMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        HsjryRequest request = new HsjryRequest();
        request.setZipkinSpanMap(map);
        return request;
    }

    @Test
    public void serverFollowsTheZipkinMap() throws Exception {
        // Sampled "0" without ids: nothing is recorded.
        assertNull(callRemote(withMap(BravePropagationKeys.Sampled, "0")));
        // With sampling off, nothing is logged and the MDC holds no trace id.
        assertTrue(reported.spans.isEmpty());

        // No map: a new trace.
        callRemote(new HsjryRequest());
        Span newTrace = reported.only(Span.Kind.SERVER);
        assertNull(newTrace.parentId());
        // A root span's id equals its trace id.
        assertEquals(newTrace.traceId(), newTrace.id());
        // Cleared so that the next only call sees just the joined span.
        reported.spans.clear();

        // A 32-character trace id keeps its high bits, and the parent is joined.
        String traceId = "463ac35c9f6413ad48485a3953bb6124";
        // The returned MDC value equals all 32 characters, so the MDC holds the full trace id.
        assertEquals(traceId, callRemote(withMap(BravePropagationKeys.Sampled, "1",
                BravePropagationKeys.TraceId, traceId, BravePropagationKeys.SpanId, "a2fb4a1d1a96d312",
                BravePropagationKeys.ParentSpanId, "0020000000000001")));
        Span joined = reported.only(Span.Kind.SERVER);
        assertEquals(traceId, joined.traceId());
        assertEquals("a2fb4a1d1a96d312", joined.id());
        assertEquals("0020000000000001", joined.parentId());
        // Guards against the joined request reusing the trace started just before.
        assertNotEquals(newTrace.traceId(), joined.traceId());
    }

    @Test
    public void spansGoToTheConfiguredUrl() throws Exception {
        // The collector thread adds spans and the test thread polls them, which a blocking queue
        // allows with a timeout.
        BlockingQueue<Span> collected = new LinkedBlockingQueue<>();
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/api/v2/spans", exchange -> {
            // The sender gzips its JSON, as a Zipkin collector accepts it.
            collected.addAll(SpanBytesDecoder.JSON_V2.decodeList(
                    StreamUtils.copyToByteArray(new GZIPInputStream(exchange.getRequestBody()))));
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        collector.start();
        try {
            String url = "http://127.0.0.1:" + collector.getAddress().getPort() + "/api/v2/spans";
            HsjryRequest request = new HsjryRequest();
            // Each interceptor gets its own service name so that the collected spans can be told
            // apart.
            TinyRpcClientInterceptor client = new TinyRpcClientInterceptor(url, "loan-client");
            client.preHandler(new Object[] {request});
            Function<HsjryRequest, String> server = advised(new TinyRpcServerInterceptor(url, "loan-service"));
            remote.submit(() -> server.apply(request)).get();
            client.postHandler("ok");

            TinySpringWebHandlerInterceptor web = new TinySpringWebHandlerInterceptor(url, "loan-web");
            MockHttpServletRequest webRequest = new MockHttpServletRequest("GET", "/loan");
            // A null handler and, below, a null exception are enough for these two callbacks to
            // open and close a server span.
            web.preHandle(webRequest, new MockHttpServletResponse(), null);
            web.afterCompletion(webRequest, new MockHttpServletResponse(), null, null);

            Set<String> services = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                // Each poll waits up to ten seconds, because the spans are sent in the background.
                Span span = collected.poll(10, TimeUnit.SECONDS);
                assertNotNull("spans reached the collector: " + services, span);
                services.add(span.localServiceName());
            }
            assertEquals(new HashSet<>(Arrays.asList("loan-client", "loan-service", "loan-web")), services);
            // Spans sent to the URL are not also written to the log.
            assertTrue(reported.spans.isEmpty());
        } finally {
            collector.stop(0);
        }
    }
}
