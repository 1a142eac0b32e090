package v3.api.venus;

import v3.api.venus.route.APIMos;

/** An API bus that StartTest puts where APIProxy's scan finds it. */
@_APIBus
public class MarkedBus extends APIMos {
}
