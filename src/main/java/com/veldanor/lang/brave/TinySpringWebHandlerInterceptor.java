/*
 * A Spring MVC interceptor that records one Brave server span per HTTP request and names it after
 * the serviceId field of the jsonParam request parameter. preHandle starts the span through the
 * request interceptor and attaches the raw jsonParam and its serviceId as annotations. When
 * handling goes asynchronous, afterConcurrentHandlingStarted moves the span from the thread into a
 * request attribute. afterCompletion puts the span back on the thread, copies its ids into
 * ThreadContextStoreUtil, and finishes it with the response status.
 */
package com.veldanor.lang.brave;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.KeyValueAnnotation;
import com.github.kristofa.brave.Sampler;
import com.github.kristofa.brave.ServerRequestAdapter;
import com.github.kristofa.brave.ServerRequestInterceptor;
import com.github.kristofa.brave.ServerResponseInterceptor;
import com.github.kristofa.brave.ServerSpan;
import com.github.kristofa.brave.ServerSpanThreadBinder;
import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.TraceData;
import com.github.kristofa.brave.http.BraveHttpHeaders;
import com.github.kristofa.brave.http.DefaultSpanNameProvider;
import com.github.kristofa.brave.http.HttpResponse;
import com.github.kristofa.brave.http.HttpServerRequest;
import com.github.kristofa.brave.http.HttpServerResponseAdapter;
import com.github.kristofa.brave.http.SpanNameProvider;
import com.hsjry.lang.common.util.StringUtil;
import com.hsjry.lang.common.util.ThreadContextStoreUtil;
import com.hsjry.lang.log.Log;
import com.hsjry.lang.log.TenantLog;
import com.twitter.zipkin.gen.Span;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * 拦截器
 */

@Component
public class TinySpringWebHandlerInterceptor extends HandlerInterceptorAdapter {



    /**
     * Request attribute key that carries the span across an async dispatch; the class name prefix
     * keeps it from clashing with other attributes.
     */
    static final String HTTP_SERVER_SPAN_ATTRIBUTE =
            TinySpringWebHandlerInterceptor.class.getName() + ".server-span";

    /**
     * All four are taken from the same Brave instance, so they share its thread binding of the
     * current server span.
     */
    private final ServerRequestInterceptor requestInterceptor;
    private final ServerResponseInterceptor responseInterceptor;
    private final ServerSpanThreadBinder serverThreadBinder;
    private final SpanNameProvider spanNameProvider;

    private static Log log = TenantLog.get(TinySpringWebHandlerInterceptor.class);


    /**
     * Spans are sent to the collector at the URL, or to Brave's logging reporter when there is none.
     */
    TinySpringWebHandlerInterceptor(@Value("${com.zipkin.brave.tiny.url}") String senderURL,
                                    @Value("${com.zipkin.applicationName}") String serviceName) {

        // Every new trace is sampled, so a request with no incoming B3 ids always gets a recorded
        // span.
        Brave.Builder builder = new Brave.Builder(serviceName).traceSampler(Sampler.ALWAYS_SAMPLE);
        // The reporter sends spans in the background, so a slow collector does not hold up request
        // threads.
        if (StringUtil.isNotEmpty(senderURL)) {
            builder.spanReporter(AsyncReporter.create(URLConnectionSender.create(senderURL)));
        }
        Brave brave = builder.build();
        this.requestInterceptor = brave.serverRequestInterceptor();
        this.responseInterceptor = brave.serverResponseInterceptor();
        this.serverThreadBinder = brave.serverSpanThreadBinder();
        this.spanNameProvider = new DefaultSpanNameProvider();
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, HttpServletResponse response, Object handler) {

//接口服务id 接口数据 jsonParam

        String data = request.getParameter("jsonParam");
        // Stays null when no jsonParam is sent or it is not a JSON object. A jsonParam that parses
        // to null gives "" here, unlike the null used in getHttpMethod below.
        String serviceName = null;
        if (data != null) {
            try {
                JSONObject obj = JSONObject.parseObject(data);
                serviceName = obj != null ? obj.getString("serviceId") : "";
            } catch (JSONException e) {
                // Not a JSON object: no serviceId is read, and the request still goes on to its handler.
            }
        }
        // The raw jsonParam is logged whether or not it parsed.
        log.info("TinySpringWebHandlerInterceptor.jsonParam请求参数：{}", data);

        // After an async dispatch, preHandle runs again for the same request; the attribute set in
        // afterConcurrentHandlingStarted marks that a span already exists, so no second span is
        // started.
        if (request.getAttribute(HTTP_SERVER_SPAN_ATTRIBUTE) != null) {
            return true;
        }

        // Reads the B3 headers through the adapter, starts the server span, and binds it to the
        // current thread for afterCompletion or afterConcurrentHandlingStarted to pick up.
        this.requestInterceptor.handle(new GEServerRequestAdapter(
                new HttpServerRequest () {
                    @Override
                    public String getHttpHeaderValue(String headerName) {
                        return request.getHeader(headerName);
                    }

                    @Override
                    public URI getUri() {
                        // A request URI that is not a valid URI fails the whole span start with an
                        // unchecked exception.
                        try {
                            return new URI(request.getRequestURI());
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // DefaultSpanNameProvider names the span with this value, so the span name is
                    // the serviceId and not the HTTP verb.
                    @Override
                    public String getHttpMethod() {
                        // 返回接口服务ID
                        String data = request.getParameter("jsonParam");
                        String serviceName = null;
                        if (data != null) {
                            try {
                                JSONObject obj = JSONObject.parseObject(data);
                                serviceName = obj != null ? obj.getString("serviceId") : null;
                            } catch (JSONException e) {
                                // Not a JSON object: no serviceId, so "unkown" below.
                            }
                        }
                        // A missing, null or empty serviceId all fall back to the same span name.
                        serviceName = serviceName != null && !serviceName.isEmpty() ? serviceName : "unkown";

                        return  serviceName;
                    }
                }, this.spanNameProvider, serviceName, data));
        return true;
    }


    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // Async handling continues on another thread, so the span is parked on the request, where
        // preHandle and afterCompletion of the later dispatch can find it.
        request.setAttribute(HTTP_SERVER_SPAN_ATTRIBUTE, this.serverThreadBinder.getCurrentServerSpan());
        // Clears the binding so this pooled thread does not carry the span into an unrelated
        // request.
        this.serverThreadBinder.setCurrentSpan(null);
    }


    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {

        // Null for a request that never went async; its span is still bound to this thread from
        // preHandle.
        ServerSpan span =(ServerSpan) request.getAttribute(HTTP_SERVER_SPAN_ATTRIBUTE);
        if  (span != null) {
            // Rebinds the parked span so the response interceptor below finishes it and not
            // whatever the thread held.
            this.serverThreadBinder.setCurrentSpan(span);

            Span zipkinSpan = span.getSpan();
            if (zipkinSpan != null) {

                //重写span id
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.SpanId, zipkinSpan.getId());
                //重写trace id
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.TraceId, zipkinSpan.getTrace_id());
                //重写 parent span id
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.ParentSpanId, zipkinSpan.getParent_id());
            }
        }

        // Records the server-send event with the response status and finishes the span currently
        // bound to this thread.
        this.responseInterceptor.handle(new HttpServerResponseAdapter(new HttpResponse() {
            @Override
            public int getHttpStatusCode() {
                return response.getStatus();
            }
        }));

    }


    /**
     * Feeds Brave the trace ids from the B3 headers, the span name, and the jsonParam annotations,
     * all captured when preHandle builds it.
     */
    static class GEServerRequestAdapter implements ServerRequestAdapter {
        private final HttpServerRequest request;
        private final SpanNameProvider spanNameProvider;

        private final String serviceName;

        private final String data;

        public GEServerRequestAdapter(HttpServerRequest request, SpanNameProvider spanNameProvider, String serviceName, String data) {
            this.request = request;
            this.spanNameProvider = spanNameProvider;
            this.serviceName = serviceName;
            this.data = data;
        }


        @Override
        public TraceData getTraceData() {
            // Each header value is null when the request does not send that header.
            final String sampled = this.request.getHttpHeaderValue(BraveHttpHeaders.Sampled.getName());
            String traceId = this.request.getHttpHeaderValue(BraveHttpHeaders.TraceId.getName());
            final String spanId = this.request.getHttpHeaderValue(BraveHttpHeaders.SpanId.getName());
            final String parentId = this.request.getHttpHeaderValue(BraveHttpHeaders.ParentSpanId.getName());
            // Official sampled value is 1, though some old instrumentation send true
            Boolean parsedSampled = sampled != null ?
                    sampled.equals("1") || sampled.equals("true") : null;
            // Without both ids no parent trace can be joined. With sampled absent or true, EMPTY
            // lets Brave start a new trace. With sampled sent as, for example, "0", NOT_SAMPLED
            // suppresses recording.
            if (traceId == null || spanId == null) {
                if (parsedSampled == null) {
                    return TraceData.EMPTY;
                } else if (parsedSampled) {
                    return TraceData.EMPTY;
                } else {
                    return TraceData.NOT_SAMPLED;
                }
            }
            // parsedSampled may still be null here, which leaves the sampling decision open.
            return TraceData.create(getSpanId(traceId, spanId, parentId, parsedSampled));
        }

        @Override
        public String getSpanName() {
            // The provider calls back into getHttpMethod of the wrapped request.
            return spanNameProvider.spanName(this.request);
        }


        @Override
        public Collection<KeyValueAnnotation> requestAnnotations() {
            // Either value may be null, for example when the request has no jsonParam. Brave refuses
            // a null value, so that annotation is left out.
            List<KeyValueAnnotation> listAnnotation = new ArrayList<KeyValueAnnotation> ();
            if (serviceName != null) {
                listAnnotation.add(KeyValueAnnotation.create("serviceName", serviceName));
            }
            if (data != null) {
                listAnnotation.add(KeyValueAnnotation.create("data", data));
            }
            return  listAnnotation;
        }


        /**
         * A 32-character trace id is 128-bit: its first 16 hex characters become traceIdHigh and
         * convertToLong keeps the low 64 bits; a 16-character id gets traceIdHigh 0. A missing
         * parent header gives a null parentId.
         */
        static SpanId getSpanId(String traceId, String spanId, String parentId, Boolean parsedSampled) {
            return SpanId.builder()
                    .traceIdHigh(traceId.length() == 32 ? IdConversion.convertToLong(traceId, 0) : 0)
                    .traceId(IdConversion.convertToLong(traceId)).spanId(IdConversion.convertToLong(spanId))
                    .sampled(parsedSampled)
                    .parentId(parentId == null ? null : IdConversion.convertToLong(parentId)).build();

        }

    }





}
