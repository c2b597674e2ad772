/*
 * The two outcomes a segmentation response can report.
 */
package com.miriria

enum class ErrorCode {
    SEGMENTATION_SUCCESS,
    SEGMENTATION_FAILED
}
