/*
 * A JUnit rule that collects the spans Brave logs while a test runs. Before each test it clears
 * Brave's thread-local span state, so a span left over from an earlier test cannot become a
 * parent. It then hooks a handler onto Brave's logger that decodes every message that starts with
 * "{" as one JSON v2 span; the handler is removed after the test. only(kind) lets a test assert
 * that exactly one span of a kind was reported and fetch it.
 */
package com.veldanor.lang.brave;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.ThreadLocalServerClientAndLocalSpanState;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.rules.ExternalResource;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

/**
 * The spans that Brave's default logging reporter writes to java.util.logging during a test.
 */
final class ReportedSpans extends ExternalResource {

    /**
     * A copy-on-write list, because spans can be logged from executor threads while a test thread
     * reads or clears the list.
     */
    final List<Span> spans = new CopyOnWriteArrayList<>();

    private final Logger logger = Logger.getLogger(Brave.class.getName());

    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) {
            // Other log lines from the same logger are skipped; only lines that start like a JSON
            // object are decoded.
            if (record.getMessage().startsWith("{")) {
                spans.add(SpanBytesDecoder.JSON_V2.decodeOne(record.getMessage().getBytes(StandardCharsets.UTF_8)));
            }
        }

        @Override public void flush() {
        }

        @Override public void close() {
        }
    };

    @Override protected void before() {
        ThreadLocalServerClientAndLocalSpanState.clear();
        logger.addHandler(handler);
    }

    @Override protected void after() {
        logger.removeHandler(handler);
    }

    /**
     * Fails on none as well as on two, e.g. a CLIENT and a SERVER span asked for CLIENT returns
     * the CLIENT span, but two SERVER spans asked for SERVER throw.
     */
    Span only(Span.Kind kind) {
        Span found = null;
        for (Span span : spans) {
            if (span.kind() == kind) {
                if (found != null) {
                    throw new AssertionError("more than one " + kind + " span: " + spans);
                }
                found = span;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + kind + " span: " + spans);
        }
        return found;
    }
}
