/*
 * Declares a public class with an empty body, so all of its behavior comes from its base class ao.
 */
package com.quavorio.fs18.google;

import com.quavorio.ao;

public class StatePlayerExternalReceiver extends ao {
    
}
