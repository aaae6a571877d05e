/*
 * State of one step row; rows start as PENDING.
 */
package com.example.configuradorcameras

enum class OperationStepResult {
    PENDING,
    RUNNING,
    SUCCESS,
    ERROR
}
