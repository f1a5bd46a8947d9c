// Stand-in for the maker's com.hsjry.lang library, which cannot be had: written from how
// lang-brave calls it.
package com.hsjry.lang.common.base;

/**
 * The business scene of a request; its description names the client span.
 */
public interface ServiceScence {

    String getDescription();
}
