/*
 * Declares a public class with an empty body, so all of its behavior comes from its base class am.
 */
package com.quavorio.fs18.google;

import com.quavorio.am;

public class MaskSizeInLineActivity_ extends am {
    
}
