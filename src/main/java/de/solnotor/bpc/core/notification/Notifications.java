/*
 * A mutable result page: start and limit echo the request, data and idsWithError grow through the
 * add methods, and totalCount is set separately, so it can exceed the size of data.
 */
package de.solnotor.bpc.core.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of notifications, how many there are in all, and the ids of stored ones that could not
 * be read.
 */
public class Notifications {

    private final Integer start;
    private final Integer limit;
    private long totalCount;
    /**
     * The getters return these lists themselves, not copies, so callers see any later additions.
     */
    private final List<Notification> data = new ArrayList<>();
    private final List<String> idsWithError = new ArrayList<>();

    public Notifications(Integer start, Integer limit) {
        this.start = start;
        this.limit = limit;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<Notification> getData() {
        return data;
    }

    public List<String> getIdsWithError() {
        return idsWithError;
    }

    /**
     * The count comes from the search itself, not from data; it stays 0 until set.
     */
    public void setTotalCountFromSource(long totalCount) {
        this.totalCount = totalCount;
    }

    public void addData(Notification notification) {
        data.add(notification);
    }

    public void addAsIdWithError(String notificationId) {
        idsWithError.add(notificationId);
    }
}
