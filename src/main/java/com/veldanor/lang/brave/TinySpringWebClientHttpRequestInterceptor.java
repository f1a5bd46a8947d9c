/*
 * Traces outgoing Spring HTTP client requests as client spans. intercept reports the request
 * through Brave, which can add trace headers through the request wrapper. It then runs the request
 * and reports the response status. If execution fails, it closes the span with no annotations and
 * rethrows. Instances come from the builder, the deprecated three-argument constructor, or the
 * autowired constructor taking Brave and a span name provider.
 */
package com.veldanor.lang.brave;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.ClientRequestInterceptor;
import com.github.kristofa.brave.ClientResponseInterceptor;
import com.github.kristofa.brave.NoAnnotationsClientResponseAdapter;
import com.github.kristofa.brave.http.DefaultSpanNameProvider;
import com.github.kristofa.brave.http.HttpClientRequest;
import com.github.kristofa.brave.http.HttpClientRequestAdapter;
import com.github.kristofa.brave.http.HttpClientResponseAdapter;
import com.github.kristofa.brave.http.HttpResponse;
import com.github.kristofa.brave.http.SpanNameProvider;
import com.github.kristofa.brave.internal.Util;

import java.io.IOException;
import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

/**
 * spring web 客户端请求拦截器。
 *
 * 在请求发送前后通过brave向zipkin记录客户端span。
 */
@Component
public class TinySpringWebClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final SpanNameProvider spanNameProvider;
    private final ClientRequestInterceptor clientRequestInterceptor;
    private final ClientResponseInterceptor clientResponseInterceptor;

    public static TinySpringWebClientHttpRequestInterceptor create(Brave brave) {
        return new Builder(brave).build();
    }

    public static Builder builder(Brave brave) {
        return new Builder(brave);
    }

    public static final class Builder {

        final Brave brave;

        /**
         * Used unless spanNameProvider replaces it.
         */
        SpanNameProvider spanNameProvider = new DefaultSpanNameProvider();

        Builder(Brave brave) {
            // A null Brave fails here with the message "brave".
            this.brave = Util.checkNotNull(brave, "brave");
        }

        public Builder spanNameProvider(SpanNameProvider spanNameProvider) {
            this.spanNameProvider = spanNameProvider;
            return this;
        }

        public TinySpringWebClientHttpRequestInterceptor build() {
            return new TinySpringWebClientHttpRequestInterceptor(this);
        }
    }

    TinySpringWebClientHttpRequestInterceptor(Builder b) {
        this.clientRequestInterceptor = b.brave.clientRequestInterceptor();
        this.clientResponseInterceptor = b.brave.clientResponseInterceptor();
        this.spanNameProvider = b.spanNameProvider;
    }

    /**
     * @deprecated Please use {@link #builder(Brave)}.
     */
    @Deprecated
    public TinySpringWebClientHttpRequestInterceptor(SpanNameProvider spanNameProvider,
                                                     ClientRequestInterceptor clientRequestInterceptor, ClientResponseInterceptor clientResponseInterceptor) {
        this.spanNameProvider = spanNameProvider;
        this.clientRequestInterceptor = clientRequestInterceptor;
        this.clientResponseInterceptor = clientResponseInterceptor;
    }

    @Autowired
    TinySpringWebClientHttpRequestInterceptor(Brave brave, SpanNameProvider spanNameProvider) {
        // Goes through the builder so that the injected Brave is null-checked.
        this(builder(brave).spanNameProvider(spanNameProvider));
    }

    /**
     * 请求前后插入数据到zipkin
     */
    @Override
    public ClientHttpResponse intercept(final HttpRequest httpRequest, byte[] bytes,
                                        final ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {

        // 记录客户端发送
        clientRequestInterceptor.handle(new HttpClientRequestAdapter(new GEWebHttpClientRequest(httpRequest), spanNameProvider));
        ClientHttpResponse clientHttpResponse;
        try { //执行http 获得处理后的响应
            clientHttpResponse = clientHttpRequestExecution.execute(httpRequest, bytes);
        } catch (RuntimeException | IOException e) {
            // If the request cannot be executed, the span is still closed without annotations
            // before the exception reaches the caller.
            clientResponseInterceptor.handle(NoAnnotationsClientResponseAdapter.getInstance());
            throw e;
        }
        try {
            // getRawStatusCode can throw IOException. The catch below then closes the span without
            // a status, and the response is still returned.
            clientResponseInterceptor.handle(new HttpClientResponseAdapter(
                    new GEWebHttpResponse(clientHttpResponse.getRawStatusCode()))); // 调用指定的Http Response interceptor

        } catch (RuntimeException | IOException e) {
            clientResponseInterceptor.handle(NoAnnotationsClientResponseAdapter.getInstance());
        }

        return clientHttpResponse;
    }

    /**
     * 获取要处理请求
     */
    class GEWebHttpClientRequest implements HttpClientRequest { // 要发送的请求
        private HttpRequest request;

        public GEWebHttpClientRequest(HttpRequest httpRequest) {
            this.request = httpRequest;
        }

        @Override
        public void addHeader(String header, String value) {
            // Brave writes its trace headers through this method, so they end up on the outgoing
            // Spring request.
            request.getHeaders().add(header, value);
        }

        @Override
        public URI getUri() {
            return request.getURI();
        }

        @Override
        public String getHttpMethod() {
            // The method name comes from the request's HttpMethod enum constant.
            return request.getMethod().name();
        }
    }

    /**
     * 响应状态码
     */
    class GEWebHttpResponse implements HttpResponse {

        /**
         * Raw status code, so codes outside Spring's known set are kept as is.
         */
        private final int status;

        public GEWebHttpResponse(int status) {
            this.status = status;
        }

        @Override
        public int getHttpStatusCode() {
            return this.status;
        }
    }
}
