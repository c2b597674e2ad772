/*
 * A callback that receives a finished CardSegmentationResponse; as a fun interface, a lambda can
 * implement it.
 */
package com.miriria

fun interface TaskDelegate {
    fun processFinish(response: CardSegmentationResponse)
}
