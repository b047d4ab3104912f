/*
 * Declares a public class with an empty body, so all of its behavior comes from its base class an.
 */
package com.quavorio.fs18.google;

import com.quavorio.an;

public class OutHttpActivityOnSetTime extends an {
    
}
