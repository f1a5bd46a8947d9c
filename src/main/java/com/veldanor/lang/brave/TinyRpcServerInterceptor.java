/*
 * Records server spans for RPC methods reached through AspectJ join points, using its own
 * always-sampling Brave instance. preHandler passes the join point to the request adapter. The
 * adapter rebuilds trace context from the zipkin span map of a HsjryRequest argument and copies
 * the ids into the thread context store. It then returns TraceData, which Brave uses to join the
 * caller's trace or to start fresh. postHandler finishes the server span with no annotations.
 * getSpanId turns the propagated hex strings into a Brave SpanId.
 */
package com.veldanor.lang.brave;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.KeyValueAnnotation;
import com.github.kristofa.brave.Sampler;
import com.github.kristofa.brave.ServerRequestAdapter;
import com.github.kristofa.brave.ServerRequestInterceptor;
import com.github.kristofa.brave.ServerResponseAdapter;
import com.github.kristofa.brave.ServerResponseInterceptor;
import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.TraceData;
import com.hsjry.lang.common.base.HsjryRequest;
import com.hsjry.lang.common.util.GsonUtil;
import com.hsjry.lang.common.util.ThreadContextStoreUtil;
import com.hsjry.lang.log.Log;
import com.hsjry.lang.log.TenantLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.urlconnection.URLConnectionSender;

@Service
public class TinyRpcServerInterceptor {

    private static Log log = TenantLog.get(TinyRpcServerInterceptor.class);

    private final ServerRequestInterceptor serverRequestInterceptor;

    private final ServerResponseInterceptor serverResponseInterceptor;

    /**
     * Builds its own always-sampling Brave instance. A null application name becomes "Tiny-RPC".
     * Spans are sent to the collector at the URL, or to Brave's logging reporter when there is none.
     */
    public TinyRpcServerInterceptor(@Value("${com.zipkin.brave.tiny.url}") String braveTinyUrl,
                                    @Value("${com.zipkin.applicationName}") String applicationName) {
        // Unlike the client side, a null URL goes straight to isNotEmpty, which returns false for
        // null, so Brave's default reporter is kept.
        String application = applicationName == null ? "Tiny-RPC" : applicationName;

        Brave.Builder builder = new Brave.Builder(application).traceSampler(Sampler.ALWAYS_SAMPLE);
        if (StringUtils.isNotEmpty(braveTinyUrl)) {
            builder.spanReporter(AsyncReporter.create(URLConnectionSender.create(braveTinyUrl)));
        }
        Brave brave = builder.build();

        serverRequestInterceptor = brave.serverRequestInterceptor();
        serverResponseInterceptor = brave.serverResponseInterceptor();

    }

    /**
     * Starts or continues a server span from the trace data found in the join point's arguments.
     */
    public void preHandler(ProceedingJoinPoint jp) {
        serverRequestInterceptor.handle(new TinyRpcServerRequestAdapter(jp));
    }

    /**
     * Completes the server span that preHandler started. The response object is not inspected.
     */
    public void postHandler(Object response) {
        serverResponseInterceptor.handle(new TinyRpcServerResponseAdapter(response));
    }

    final static class TinyRpcServerRequestAdapter implements ServerRequestAdapter {

        private ProceedingJoinPoint jp;

        TinyRpcServerRequestAdapter(ProceedingJoinPoint jp) {
            this.jp = jp;
        }

        /**
         * The last HsjryRequest argument decides the map, even when its map is null. Exceptions
         * are logged, and the map found so far is used.
         */
        @Override
        public TraceData getTraceData() {
            Map zipkinSpanMap = null;
            Object[] args=null;
            if(jp!=null){
                args = jp.getArgs();
            }
            HsjryRequest idemReq = null;

            try {
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof HsjryRequest) {
                            idemReq = (HsjryRequest)arg;
                            if (idemReq != null) {
                                zipkinSpanMap =  idemReq.getZipkinSpanMap();
                            }
                            log.debug("TinyRpcServer.getTraceData.HsjryRequest公共参数：{}",GsonUtil.objToStrForLog(idemReq));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.info("getTraceData异常",e.getMessage());
            }

            if(zipkinSpanMap != null){
                // Entries are read as objects and converted with String.valueOf, so non-string
                // values still work, while missing keys stay null.
                String sampled = zipkinSpanMap.get(BravePropagationKeys.Sampled) == null ? null : String.valueOf(zipkinSpanMap.get(BravePropagationKeys.Sampled));
                String parentSpanId = zipkinSpanMap.get(BravePropagationKeys.ParentSpanId) == null ? null : String.valueOf(zipkinSpanMap.get(BravePropagationKeys.ParentSpanId));

                String traceId = zipkinSpanMap.get(BravePropagationKeys.TraceId) == null ? null : String.valueOf(zipkinSpanMap.get(BravePropagationKeys.TraceId));
                String spanId = zipkinSpanMap.get(BravePropagationKeys.SpanId) == null ? null : String.valueOf(zipkinSpanMap.get(BravePropagationKeys.SpanId));

                // These are stored even when null, which overwrites any earlier values on this
                // thread.
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.TraceId,traceId);
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.SpanId,spanId);

                //未传递parentSpanId时，线程上下文中以spanId代替
                String logParentSpanId = StringUtils.isBlank(parentSpanId) ? spanId : parentSpanId;
                ThreadContextStoreUtil.getInstance().set(BravePropagationKeys.ParentSpanId,logParentSpanId);

                // "1" or any casing of "true" means sampled. Any other text means not sampled, and
                // an absent value stays null.
                Boolean parsedSampled = (sampled != null)
                        ? (sampled.equals("1") || sampled.equalsIgnoreCase("true"))
                        : null;

                // With both trace and span id present, the caller's trace is continued. A map
                // holding only Sampled "0", as the client sends for unsampled calls, yields
                // NOT_SAMPLED. Sampled "1" without ids, or no flag at all, yields EMPTY.
                if ((traceId != null) && (spanId != null)) {
                    return TraceData.create(getSpanId(traceId, spanId, parentSpanId, parsedSampled));
                } else if (parsedSampled == null) {
                    return TraceData.EMPTY;
                } else if (parsedSampled) {
                    return TraceData.EMPTY;
                } else {
                    return TraceData.NOT_SAMPLED;
                }

            }
            else{
                // No HsjryRequest argument or no map gives EMPTY, which carries no ids.
                return TraceData.EMPTY;
            }
        }

        /**
         * Uses the intercepted method's name from the join point signature. It returns null when
         * the signature is null.
         */
        public String getSpanName() {
            Signature signature = null;
            String serviceName = null;

            signature = jp.getSignature();

            if (signature != null) {
                serviceName = signature.getName() != "" ? signature.getName() : "unkown";
            }
            return serviceName;
        }

        @Override
        public Collection<KeyValueAnnotation> requestAnnotations() {
            // Server spans get no extra request annotations.
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the method's result but reports no response annotations.
     */
    final static class TinyRpcServerResponseAdapter implements ServerResponseAdapter {

        final Object result;

        public TinyRpcServerResponseAdapter(Object result) {
            this.result = result;
        }

        @Override
        public Collection<KeyValueAnnotation> responseAnnotations() {
            return Collections.emptyList();
        }
    }

    /**
     * A 32-character trace id also fills traceIdHigh, parsed from offset 0. Any other length sets
     * it to 0. A null parentSpanId leaves parentId null, and sampled may be null so that Brave
     * decides.
     */
    static SpanId getSpanId(String traceId, String spanId, String parentSpanId, Boolean sampled) {
        return SpanId.builder()
                .traceIdHigh(traceId.length() == 32 ? IdConversion.convertToLong(traceId, 0) : 0L)
                .traceId(IdConversion.convertToLong(traceId))
                .spanId(IdConversion.convertToLong(spanId)).sampled(sampled)
                .parentId(parentSpanId == null ? null : IdConversion.convertToLong(parentSpanId)).build();
    }
}
