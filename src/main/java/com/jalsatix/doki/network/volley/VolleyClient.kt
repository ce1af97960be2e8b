package com.jalsatix.doki.network.volley

/**
 * Only constructed by its callers; it holds nothing.
 */
class VolleyClient
