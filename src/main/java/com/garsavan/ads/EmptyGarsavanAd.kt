/*
 * Supplies a placeholder ad whose fields hold empty strings, nulls or -1 instead of real values.
 */
package com.garsavan.ads

private class EmptyGarsavanAd : GarsavanAdInternal {
    override val adUnitId = ""
    override val creativeId: String? = null
    override val revenue = -1.0
    override val adFormat = ""
    override val placementTag: String? = null
    override val latency = -1L
    override val networkName: String? = null
    /**
     * Only requestId is a var, so it can be reassigned after the object is created.
     */
    override var requestId: String = ""
}
