package com.velnenor.ippo.workout.model;

/**
 * Common interface for location events
 */
public interface LocationEvent {
    public long getTimestamp();
    /**
     * RoutePoint throws unless the destination is also a RoutePoint.
     */
    public double distanceTo(LocationEvent dest);
}
