/*
 * Runs one traced loan request end to end in a single process and prints the spans it produces.
 * main first starts a loopback HTTP collector that decodes each gzipped JSON v2 span list and
 * counts the spans down on SPANS. It then sets the system properties this configuration reads and
 * mounts the Spring web context on an embedded Tomcat bound to a free port. Finally it sends one
 * GET through the traced RestTemplate. The controller calls loanRpcClient, which the RpcTracing
 * aspect wraps as the RPC client side. That bean hands the request to loanService on a
 * single-thread executor, where the aspect wraps it as the server side. main then waits up to ten
 * seconds for four spans before stopping Tomcat and the collector.
 */
package com.veldanor.example;

import com.alibaba.fastjson.JSONObject;
import com.github.kristofa.brave.Brave;
import com.github.kristofa.brave.http.DefaultSpanNameProvider;
import com.github.kristofa.brave.http.SpanNameProvider;
import com.hsjry.lang.common.base.HsjryRequest;
import com.sun.net.httpserver.HttpServer;
import com.veldanor.lang.brave.TinyRpcClientInterceptor;
import com.veldanor.lang.brave.TinyRpcServerInterceptor;
import com.veldanor.lang.brave.TinySpringWebClientHttpRequestInterceptor;
import com.veldanor.lang.brave.TinySpringWebHandlerInterceptor;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * A Spring application that uses lang-brave: a RestTemplate calls a Spring MVC controller on an
 * embedded Tomcat, which makes one Tiny RPC call. A small collector on loopback prints the spans
 * of the one trace. Run it with {@code mvn -q test-compile exec:java}.
 */
@Configuration
@EnableWebMvc
@EnableAspectJAutoProxy
@ComponentScan("com.veldanor.lang.brave")
public class LoanExample implements WebMvcConfigurer {

    /** The four spans of the call, counted down as they reach the collector. */
    static final CountDownLatch SPANS = new CountDownLatch(4);

    /**
     * The controller fills amount from the query's JSON, and loanService reads it on the server
     * thread.
     */
    public static class LoanRequest extends HsjryRequest {
        int amount;
    }

    /**
     * Two beans implement this interface, so every injection point must pick one by qualifier.
     */
    public interface LoanService {
        String apply(LoanRequest request);
    }

    /**
     * Found by the component scan; registering it in addInterceptors puts it in front of every
     * Spring MVC handler, including LoanController.
     */
    @Autowired TinySpringWebHandlerInterceptor handlerInterceptor;

    @Override public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(handlerInterceptor);
    }

    /**
     * The placeholder resolves from the system property that main sets before Tomcat starts the
     * context. The reporter sends spans in the background, so they can reach the collector after
     * the answer is printed, which is why main waits on SPANS.
     */
    @Bean Brave brave(@Value("${com.zipkin.brave.tiny.url}") String url) {
        return new Brave.Builder("loan-web").spanReporter(AsyncReporter.create(URLConnectionSender.create(url))).build();
    }

    /**
     * A name provider for the scanned interceptors; in the client interceptor test it names the
     * span after the lowercased HTTP method, e.g. "get".
     */
    @Bean SpanNameProvider spanNameProvider() {
        return new DefaultSpanNameProvider();
    }

    @Bean RestTemplate restTemplate(TinySpringWebClientHttpRequestInterceptor tracing) {
        RestTemplate restTemplate = new RestTemplate();
        // With the tracing interceptor in the chain, each call made through this template opens a
        // CLIENT span and carries the trace ids in its headers.
        restTemplate.getInterceptors().add(tracing);
        return restTemplate;
    }

    /**
     * One thread is enough because calls are made one at a time and each caller blocks on its
     * result.
     */
    @Bean(destroyMethod = "shutdown") ExecutorService remote() {
        return Executors.newSingleThreadExecutor();
    }

    /** The service on the RPC server's side. */
    @Bean LoanService loanService() {
        // For amount 1000 this returns "approved 1000", which main prints as the answer.
        return request -> "approved " + request.amount;
    }

    /** The caller's side: it hands the request to the server on another thread, as a remote call would. */
    @Bean LoanService loanRpcClient(ExecutorService remote, @Qualifier("loanService") LoanService loanService) {
        return request -> {
            try {
                // get blocks until the server side has run, so the client aspect's postHandler
                // sees the real result.
                return remote.submit(() -> loanService.apply(request)).get();
            } catch (Exception e) {
                // apply declares no checked exceptions, so failures of the executor, such as
                // ExecutionException or InterruptedException, are wrapped unchecked.
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Matches by bean name, so only the two LoanService beans are advised; the client advice runs
     * on the caller's thread and the server advice on the executor thread.
     */
    @Aspect
    public static class RpcTracing {
        @Autowired TinyRpcClientInterceptor client;
        @Autowired TinyRpcServerInterceptor server;

        @Around("bean(loanRpcClient)")
        public Object call(ProceedingJoinPoint jp) throws Throwable {
            // Runs before proceed so that the request's zipkin map is filled before the request is
            // handed to the server side.
            client.preHandler(jp.getArgs());
            Object result = jp.proceed();
            client.postHandler(result);
            return result;
        }

        @Around("bean(loanService)")
        public Object serve(ProceedingJoinPoint jp) throws Throwable {
            // Takes the whole join point rather than the arguments, so the server interceptor gets
            // the request as the server bean receives it.
            server.preHandler(jp);
            Object result = jp.proceed();
            server.postHandler(result);
            return result;
        }
    }

    @Bean RpcTracing rpcTracing() {
        return new RpcTracing();
    }

    /** A member class of this configuration, so Spring registers it. */
    @RestController
    public static class LoanController {
        /**
         * Without the qualifier the two LoanService beans would make this injection ambiguous.
         */
        @Autowired @Qualifier("loanRpcClient") LoanService loanRpcClient;

        @GetMapping("/loan")
        public String loan(@RequestParam String jsonParam) {
            LoanRequest request = new LoanRequest();
            // The scene's description names the RPC client span, which the RPC interceptor test
            // shows lowercased as "loanapply".
            request.setServiceScence(() -> "loanApply");
            // getIntValue yields 0 when "amount" is absent; for the JSON main sends it is 1000.
            request.amount = JSONObject.parseObject(jsonParam).getIntValue("amount");
            return loanRpcClient.apply(request);
        }
    }

    /**
     * The order matters: the collector must be listening and the properties set before Tomcat
     * loads the DispatcherServlet, which refreshes the Spring context.
     */
    public static void main(String[] args) throws Exception {
        // Stands in for a Zipkin server: it reads the gzipped JSON that the sender posts.
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path matches the one put into com.zipkin.brave.tiny.url below.
        collector.createContext("/api/v2/spans", exchange -> {
            // The URL connection sender gzips its bodies, so the stream is unzipped before
            // decoding.
            byte[] json = StreamUtils.copyToByteArray(new GZIPInputStream(exchange.getRequestBody()));
            for (Span span : SpanBytesDecoder.JSON_V2.decodeList(json)) {
                System.out.println("Collector got: " + span);
                // One count per span, so a batch holding several spans releases the latch as far
                // as it holds spans.
                SPANS.countDown();
            }
            // A 202 with length -1 sends no body, which is all the sender needs.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        collector.start();
        // The scanned interceptors report their spans under this service name.
        System.setProperty("com.zipkin.applicationName", "loan-service");
        // Port 0 above made the collector pick a free port, so the URL is built from the port it
        // actually bound.
        System.setProperty("com.zipkin.brave.tiny.url",
                "http://127.0.0.1:" + collector.getAddress().getPort() + "/api/v2/spans");
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(LoanExample.class);

        Tomcat tomcat = new Tomcat();
        // A fresh temporary base directory keeps Tomcat's work files apart between runs.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets Tomcat choose a free port, read back below with getLocalPort.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        // Lets the web context load this application's classes, the same ones Spring registered.
        context.setParentClassLoader(LoanExample.class.getClassLoader());
        // Load on startup makes tomcat.start refresh the Spring context, so spring.getBean works
        // right after it.
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "dispatcher");
        tomcat.start();
        try {
            // The JSON goes in as a URI variable so RestTemplate encodes its braces and quotes
            // into the query string.
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/loan?jsonParam={jsonParam}";
            String answer = spring.getBean(RestTemplate.class)
                    .getForObject(url, String.class, "{\"serviceId\":\"loanApply\",\"amount\":1000}");
            System.out.println("Answer: " + answer);
            // await returns after ten seconds even if fewer than four spans arrived, so the run
            // always ends.
            SPANS.await(10, TimeUnit.SECONDS);
        } finally {
            // Runs even when the call fails, so Tomcat's and the collector's threads never keep
            // the JVM alive.
            tomcat.stop();
            tomcat.destroy();
            collector.stop(0);
        }
    }
}
