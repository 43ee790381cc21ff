package de.solnotor.bpc.logservice;

/**
 * The result of a log call; it carries no data.
 */
public class LogDataResult {
}
