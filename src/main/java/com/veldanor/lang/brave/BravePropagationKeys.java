/*
 * Exposes Brave's HTTP header names for trace id, span id, parent span id and sampled flag, which
 * serve as keys when trace context travels in maps.
 */
package com.veldanor.lang.brave;

import com.github.kristofa.brave.http.BraveHttpHeaders;

public class BravePropagationKeys {

    public static String ParentSpanId = BraveHttpHeaders.ParentSpanId.getName();

    //propagation keys
    public static String SpanId = BraveHttpHeaders.SpanId.getName();

    public static String TraceId = BraveHttpHeaders.TraceId.getName();

    public static String Sampled = BraveHttpHeaders.Sampled.getName();

}
