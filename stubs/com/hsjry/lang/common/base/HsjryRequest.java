// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.common.base;

import java.util.Map;

/**
 * Base class of Tiny RPC request objects. The zipkin map carries the trace ids from the client to
 * the server side of a call.
 */
public class HsjryRequest {

    private ServiceScence serviceScence;

    private Map zipkinSpanMap;

    public ServiceScence getServiceScence() {
        return serviceScence;
    }

    public void setServiceScence(ServiceScence serviceScence) {
        this.serviceScence = serviceScence;
    }

    public Map getZipkinSpanMap() {
        return zipkinSpanMap;
    }

    public void setZipkinSpanMap(Map zipkinSpanMap) {
        this.zipkinSpanMap = zipkinSpanMap;
    }
}
