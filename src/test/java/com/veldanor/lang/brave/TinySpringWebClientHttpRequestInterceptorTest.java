/*
 * Tests the RestTemplate tracing interceptor against Brave's logging reporter. The first test
 * drives a real RestTemplate through MockRestServiceServer and captures the headers that reach it.
 * It then checks the logged CLIENT span's name and status tag, and that the B3 headers carry its
 * ids. The second test calls intercept directly with an execution that throws, and checks that the
 * same exception comes back and the span is still reported.
 */
package com.veldanor.lang.brave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.http.DefaultSpanNameProvider;

import java.io.IOException;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import zipkin2.Span;

public class TinySpringWebClientHttpRequestInterceptorTest {

    @Rule public final ReportedSpans reported = new ReportedSpans();

    /**
     * A Brave built with no reporter logs its spans, which the ReportedSpans rule collects.
     */
    private final TinySpringWebClientHttpRequestInterceptor interceptor =
            new TinySpringWebClientHttpRequestInterceptor(new Brave.Builder("web-client").build(),
                    new DefaultSpanNameProvider());

    @Test
    public void restTemplateCallSendsB3HeadersAndReportsStatus() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(interceptor);
        // Binding replaces the template's request factory but keeps its interceptors, so the
        // tracing interceptor still runs before the mock server sees the request.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // A one-element array lets the matcher lambda hand the captured headers out.
        HttpHeaders[] sent = new HttpHeaders[1];
        server.expect(requestTo("http://localhost/loan"))
                .andExpect(request -> sent[0] = request.getHeaders())
                .andRespond(withStatus(HttpStatus.NOT_FOUND));

        // The 404 makes RestTemplate throw, yet the span is still finished and tagged with the
        // status.
        assertThrows(HttpClientErrorException.NotFound.class,
                () -> restTemplate.getForObject("http://localhost/loan", String.class));

        Span span = reported.only(Span.Kind.CLIENT);
        assertEquals("get", span.name());
        assertEquals("404", span.tags().get("http.status_code"));
        // The header values are compared as numbers with the span's ids to ignore how the hex is
        // written.
        assertEquals(IdConversion.convertToLong(span.traceId()),
                IdConversion.convertToLong(sent[0].getFirst(BravePropagationKeys.TraceId)));
        assertEquals(IdConversion.convertToLong(span.id()),
                IdConversion.convertToLong(sent[0].getFirst(BravePropagationKeys.SpanId)));
        assertEquals("1", sent[0].getFirst(BravePropagationKeys.Sampled));
    }

    @Test
    public void failedExecutionClosesSpanAndRethrows() {
        IOException failure = new IOException("connection refused");
        MockClientHttpRequest request = new MockClientHttpRequest(HttpMethod.POST, URI.create("http://localhost/loan"));

        // The execution throws before any response exists, which exercises the failure path of the
        // interceptor.
        IOException thrown = assertThrows(IOException.class, () -> interceptor.intercept(request, new byte[0],
                (httpRequest, body) -> {
                    throw failure;
                }));

        assertSame(failure, thrown);
        // The span id in the headers, set before execution failed, matches the one logged, so the
        // span opened for this request was closed.
        assertEquals(IdConversion.convertToLong(request.getHeaders().getFirst(BravePropagationKeys.SpanId)),
                IdConversion.convertToLong(reported.only(Span.Kind.CLIENT).id()));
    }
}
