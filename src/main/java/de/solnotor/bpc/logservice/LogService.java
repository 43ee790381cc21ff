package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.logservice.resource.LogData;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * A store of log data. A returned task informs the clients about the change and has not been
 * started yet; null means there is nothing to inform about.
 */
public interface LogService {

    FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException;

    FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException;

    FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException;

    LogData getLogData(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start,
            Integer limit, String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChilds) throws LogServiceException;

    LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException;

    LogData getLogData(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException;
}
