/*
 * Declares a public class with an empty body, so all of its behavior comes from its base class aq.
 */
package com.quavorio.fs18.google;

import com.quavorio.aq;

public class HelpDebugSearchS extends aq {
    
}
