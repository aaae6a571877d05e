package com.example.configuradorcameras

/**
 * One row of a multi-step operation; message holds the error detail of a failed step.
 */
data class OperationStepStatus(
    val label: String,
    val status: OperationStepResult = OperationStepResult.PENDING,
    val message: String? = null
)
