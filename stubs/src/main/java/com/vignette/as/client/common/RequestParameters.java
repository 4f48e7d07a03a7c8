// Stand-in for Vignette WEM's com.vignette.as.client.common.RequestParameters (not the product): no options are used.
package com.vignette.as.client.common;

public class RequestParameters {
}
