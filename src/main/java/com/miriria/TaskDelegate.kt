package com.miriria

interface TaskDelegate {
    fun processFinish(response: CardSegmentationResponse)
}
