package com.calvatro.horse.common.model;

/**
 * The JSON reply of a job submission, read back by the caller.
 */
public class SparkJobStatus extends JobStatus {
}
