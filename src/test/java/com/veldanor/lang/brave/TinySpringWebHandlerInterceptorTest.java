/*
 * Starts a Spring web context that finds the interceptors by component scan and checks the spans
 * that Spring MVC requests and an RPC client produce. Application supplies the Brave and
 * name-provider beans that the scanned interceptors need, plus the controller, and registers the
 * handler interceptor. Because the URL property is empty, spans land in the log that ReportedSpans
 * reads, and the application name property becomes their local service name. MockMvc is built from
 * the whole context, so each request passes through the registered interceptor. The tests cover
 * joining a caller's trace from headers, a request without jsonParam, an async request and an RPC
 * call with no service scene.
 */
package com.veldanor.lang.brave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.http.DefaultSpanNameProvider;
import com.github.kristofa.brave.http.SpanNameProvider;
import com.hsjry.lang.common.base.HsjryRequest;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import zipkin2.Span;

/**
 * The four interceptors in a Spring web application that finds them by component scan.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = TinySpringWebHandlerInterceptorTest.Application.class)
@TestPropertySource(properties = {"com.zipkin.applicationName=loan-service", "com.zipkin.brave.tiny.url="})
public class TinySpringWebHandlerInterceptorTest {

    /** The application's part. It carries no stereotype, so that no component scan picks it up. */
    @EnableWebMvc
    @ComponentScan("com.veldanor.lang.brave")
    static class Application implements WebMvcConfigurer {

        @Autowired TinySpringWebHandlerInterceptor handlerInterceptor;

        @Bean Brave brave() {
            // Built with no reporter, so spans are logged.
            return new Brave.Builder("web-client").build();
        }

        @Bean SpanNameProvider spanNameProvider() {
            return new DefaultSpanNameProvider();
        }

        @Bean LoanController loanController() {
            return new LoanController();
        }

        @Override public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(handlerInterceptor);
        }
    }

    @RequestMapping
    public static class LoanController {

        @RequestMapping("/loan") @ResponseBody public String loan() {
            return "ok";
        }

        @RequestMapping("/async") @ResponseBody public Callable<String> async() {
            return () -> "later";
        }
    }

    @Rule public final ReportedSpans reported = new ReportedSpans();

    @Autowired WebApplicationContext context;

    // Comes from the same scan and so carries the configured application name.
    @Autowired TinyRpcClientInterceptor rpcClient;

    private MockMvc mvc;

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void requestJoinsCallersTrace() throws Exception {
        String jsonParam = "{\"serviceId\":\"loanApply\"}";
        // The span should join these ids, take its name from jsonParam's serviceId lowercased and
        // record the raw jsonParam as its data tag.
        mvc.perform(get("/loan").param("jsonParam", jsonParam)
                .header(BravePropagationKeys.TraceId, "463ac35c9f6413ad")
                .header(BravePropagationKeys.SpanId, "a2fb4a1d1a96d312")
                .header(BravePropagationKeys.Sampled, "1"))
                .andExpect(content().string("ok"));

        Span span = reported.only(Span.Kind.SERVER);
        // The 16-character trace id comes back unchanged.
        assertEquals("463ac35c9f6413ad", span.traceId());
        assertEquals("a2fb4a1d1a96d312", span.id());
        assertEquals("loanapply", span.name());
        assertEquals("loanApply", span.tags().get("serviceName"));
        assertEquals(jsonParam, span.tags().get("data"));
        assertEquals("200", span.tags().get("http.status_code"));
        assertEquals("loan-service", span.localServiceName());
    }

    @Test
    public void requestWithoutJsonParamIsTracedAsUnkown() throws Exception {
        mvc.perform(get("/loan")).andExpect(status().isOk());

        Span span = reported.only(Span.Kind.SERVER);
        // The interceptor spells the fallback name "unkown", and the test matches it as is.
        assertEquals("unkown", span.name());
        assertFalse(span.tags().containsKey("serviceName"));
    }

    @Test
    public void asyncRequestReportsItsSpanOnce() throws Exception {
        // An async request goes through two dispatches, the start and the dispatch of its result.
        MvcResult started = mvc.perform(get("/async")).andExpect(request().asyncStarted()).andReturn();
        mvc.perform(asyncDispatch(started)).andExpect(content().string("later"));

        // only fails on a second SERVER span, so the two dispatches must report a single span,
        // finished with status 200.
        assertEquals("200", reported.only(Span.Kind.SERVER).tags().get("http.status_code"));
    }

    @Test
    public void rpcClientWithoutServiceSceneCarriesConfiguredName() {
        // A request with no service scene falls back to the name "unkown".
        rpcClient.preHandler(new Object[] {new HsjryRequest()});
        rpcClient.postHandler(null);

        Span span = reported.only(Span.Kind.CLIENT);
        assertEquals("unkown", span.name());
        assertEquals("loan-service", span.localServiceName());
    }
}
