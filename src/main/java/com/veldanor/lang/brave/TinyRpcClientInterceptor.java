/*
 * Records client spans for RPC calls made with an argument array, using its own Brave instance.
 * preHandler starts a span through Brave's client request interceptor. The request adapter names
 * that span from the service scene of a HsjryRequest argument. It also writes the propagated ids
 * into that request's zipkin span map and into the thread context store. postHandler reads the
 * client span bound to the current thread, so it relies on preHandler having run earlier on the
 * same thread. It makes that span current while the response interceptor finishes it, then clears
 * it.
 */
package com.veldanor.lang.brave;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.ClientRequestAdapter;
import com.github.kristofa.brave.ClientRequestInterceptor;
import com.github.kristofa.brave.ClientResponseAdapter;
import com.github.kristofa.brave.ClientResponseInterceptor;
import com.github.kristofa.brave.ClientSpanThreadBinder;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.KeyValueAnnotation;
import com.github.kristofa.brave.Sampler;
import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.internal.Util;
import com.hsjry.lang.common.base.HsjryRequest;
import com.hsjry.lang.common.util.GsonUtil;
import com.hsjry.lang.common.util.StringUtil;
import com.hsjry.lang.common.util.ThreadContextStoreUtil;
import com.hsjry.lang.log.Log;
import com.hsjry.lang.log.TenantLog;
import com.twitter.zipkin.gen.Endpoint;
import com.twitter.zipkin.gen.Span;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * TinyrpcClientInterceptor客户端拦截。
 */
@Service
public class TinyRpcClientInterceptor {

    private static Log log = TenantLog.get(TinyRpcClientInterceptor.class);

    private final ClientRequestInterceptor clientRequestInterceptor;
    private final ClientResponseInterceptor clientResponseInterceptor;
    /**
     * Gives postHandler the client span that the request interceptor bound to the calling thread.
     */
    private final ClientSpanThreadBinder clientSpanThreadBinder;

    /**
     * Builds its own Brave instance that samples every trace. The application name falls back to
     * "Tiny-RPC" when null. Spans are sent to the collector at the URL, or to Brave's logging
     * reporter when the URL is empty.
     */
    public TinyRpcClientInterceptor(@Value("${com.zipkin.brave.tiny.url}") String braveTinyUrl,
                                    @Value("${com.zipkin.applicationName}") String applicationName) {
        // A null URL becomes empty, so the check below skips the collector reporter and the
        // builder keeps its default.
        String sendUrl = braveTinyUrl == null ? "" : braveTinyUrl;
        String application = applicationName == null ? "Tiny-RPC" : applicationName;
        Brave.Builder builder = new Brave.Builder(application).traceSampler(Sampler.ALWAYS_SAMPLE);
        if (StringUtil.isNotEmpty(sendUrl)) {
            builder.spanReporter(AsyncReporter.create(URLConnectionSender.create(sendUrl)));
        }
        Brave brave = builder.build();

        clientRequestInterceptor = Util.checkNotNull(brave.clientRequestInterceptor(), null);
        clientResponseInterceptor = Util.checkNotNull(brave.clientResponseInterceptor(), null);
        clientSpanThreadBinder = Util.checkNotNull(brave.clientSpanThreadBinder(), null);
    }

    /**
     * The adapter is asked for the span name and then receives the new span's ids to propagate. It
     * receives null when the call is not sampled.
     */
    public void preHandler(Object[] args) {
        clientRequestInterceptor.handle(new TinyRpcClientRequestAdapter(args));
    }

    public void postHandler(Object response) {
        try {
            Span currentClientSpan = clientSpanThreadBinder.getCurrentClientSpan();
            // The span is current only while the response interceptor runs. The finally block sets
            // it back to null so that later work on this thread does not inherit it, even when
            // handling throws.
            clientSpanThreadBinder.setCurrentSpan(currentClientSpan);
            clientResponseInterceptor.handle(new TinyRpcClientResponseAdapter(response));
        } finally {
            clientSpanThreadBinder.setCurrentSpan(null);
        }
    }

    final static class TinyRpcClientRequestAdapter implements ClientRequestAdapter {

        private Object[] args;

        TinyRpcClientRequestAdapter(Object[] args) {
            this.args = args;
        }

        /**
         * Scans all arguments. When several are HsjryRequest with a service scene, the last one's
         * description wins. Any exception is logged and the name falls back to the default below.
         */
        @Override public String getSpanName() {
            HsjryRequest idemReq = null;
            String serviceName = null;

            try {
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof HsjryRequest) {
                            idemReq = (HsjryRequest) arg;
                            if (idemReq != null && idemReq.getServiceScence() != null) {
                                serviceName = idemReq.getServiceScence().getDescription();
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
                log.info("TinyRpcClientRequestAdapter.getSpanName异常",e.getMessage());
            }

            // An empty or missing description gives "unkown", for example when no argument is a
            // HsjryRequest.
            serviceName = StringUtil.isNotEmpty(serviceName) ? serviceName : "unkown";

            return serviceName;
        }

        /**
         * One map instance is built and handed to every HsjryRequest argument, so they all share
         * it. Exceptions are logged and swallowed, so the call goes ahead without propagation
         * data.
         */
        @Override public void addSpanIdToRequest(SpanId spanId) {
            Map zipkinSpanMap = new HashMap<String,String>();
            HsjryRequest idemReq = null;

            try {
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof HsjryRequest) {
                            idemReq = (HsjryRequest) arg;
                            if (spanId == null) {
                                // A null spanId means the call is not sampled. Only Sampled "0" is
                                // sent, and the thread context store is left untouched.
                                zipkinSpanMap.put(BravePropagationKeys.Sampled, "0");
                            } else {
                                zipkinSpanMap.put(BravePropagationKeys.Sampled, "1");
                                zipkinSpanMap.put(BravePropagationKeys.TraceId, spanId.traceIdString());
                                zipkinSpanMap.put(BravePropagationKeys.SpanId,
                                        IdConversion.convertToString(spanId.spanId));

                                // The thread context always gets a parent id string taken from the
                                // raw parentId field. The map gets ParentSpanId only when
                                // nullableParentId() is non-null.
                                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.TraceId,
                                        spanId.traceIdString());
                                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.SpanId,
                                        IdConversion.convertToString(spanId.spanId));
                                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.ParentSpanId,
                                        IdConversion.convertToString(spanId.parentId));

                                if (spanId.nullableParentId() != null) {
                                    zipkinSpanMap.put(BravePropagationKeys.ParentSpanId,
                                            IdConversion.convertToString(spanId.parentId));
                                }
                            }

                            if (idemReq != null) {
                                idemReq.setZipkinSpanMap(zipkinSpanMap);
                            }

                            log.debug("addSpanIdToRequest.HsjryRequest公共参数：{}", GsonUtil.objToStrForLog(idemReq));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.info("addSpanIdToRequest异常",e.getMessage());
            }
        }

        /**
         * No extra key-value annotations are added to client spans.
         */
        @Override public Collection<KeyValueAnnotation> requestAnnotations() {
            return Collections.emptyList();
        }

        @Override public Endpoint serverAddress() {
            // No remote endpoint is reported for the call.
            return null;
        }
    }

    /**
     * Keeps the call's result but adds no annotations when the span is finished.
     */
    final static class TinyRpcClientResponseAdapter implements ClientResponseAdapter {

        private final Object result;

        public TinyRpcClientResponseAdapter(Object result) {
            this.result = result;
        }

        @Override
        public Collection<KeyValueAnnotation> responseAnnotations() {
            return Collections.emptyList();
        }
    }

}
