/*
 * Screens incoming Android locations through a small decision tree and reports whether each one
 * passes or why it was rejected. Conditional nodes pick one of two child nodes and leaf nodes
 * return a result, and every node in a tree from buildFilter shares one map whose "previous" entry
 * holds the last accepted location. A fix must report accuracy under 20 metres; the first accepted
 * fix then passes unchecked, and each later one must imply an acceleration under 2 relative to the
 * last accepted fix. Rejected fixes leave the stored previous location untouched.
 */
package com.velnenor.ippo.workout.model;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class Filters {
    /**
     * buildFilter only ever yields OK, NOK_ACCURACY or NOK_ACCELERATION; no node defined here
     * returns NOK_AGE or NOK_SPEED.
     */
    public static enum FilterResult {
        OK,
        NOK_ACCURACY,
        NOK_AGE,
        NOK_SPEED,
        NOK_ACCELERATION;
    }

    /* A chain of responsibility */
    public static abstract class FilterNode {
        /**
         * Nodes of one tree must share the same map so that the location stored by OKFilter is
         * visible to later checks.
         */
        protected Map<String, Object> data;

        public FilterNode(Map<String, Object> data) {
            this.data = data;
        }

        public abstract FilterResult filter(Location location);
    }

    public static class OKFilter extends FilterNode {

        public OKFilter(Map<String, Object> data) {
            super(data);
        }

        /**
         * The only node that records a location, so a fix becomes the comparison base for the next
         * one only when it reaches this leaf.
         */
        @Override
        public FilterResult filter(Location location) {
            // OK, let's let it pass but remember it
            data.put("previous", location);
            return FilterResult.OK;
        }
    }

    /**
     * Leaf that ignores the location and returns the result fixed at construction; used on
     * rejection branches.
     */
    public static class ResultFilter extends FilterNode {
        private FilterResult result;

        public ResultFilter(Map<String, Object> data, FilterResult result) {
            super(data);
            this.result = result;
        }

        @Override
        public FilterResult filter(Location location) {
            return result;
        }
    }

    public static abstract class ConditionalFilter extends FilterNode {
        private FilterNode trueFilter;
        private FilterNode falseFilter;

        ConditionalFilter(Map<String, Object> data, FilterNode trueFilter, FilterNode falseFilter) {
            super(data);
            this.trueFilter = trueFilter;
            this.falseFilter = falseFilter;
        }

        protected abstract boolean evalCondition(Location location);

        @Override
        public FilterResult filter(Location location) {
            // Only the chosen branch runs, so a rejected location never reaches an OKFilter and is
            // never stored.
            return evalCondition(location) ? trueFilter.filter(location) : falseFilter.filter(location);
        }
    }

    public static class AccuracyFilter extends ConditionalFilter {
        private static final float MIN_ACCURACY = 20; // meters

        public AccuracyFilter(Map<String, Object> data, FilterNode trueFilter, FilterNode falseFilter) {
            super(data, trueFilter, falseFilter);
        }

        @Override
        protected boolean evalCondition(Location location) {
            // Accuracy is an error radius, so smaller is better; exactly 20 metres is rejected.
            return location.getAccuracy() < MIN_ACCURACY;
        }
    }

    public static class HasPreviousFilter extends ConditionalFilter {
        public HasPreviousFilter(Map<String, Object> data, FilterNode trueFilter, FilterNode falseFilter) {
            super(data, trueFilter, falseFilter);
        }

        @Override
        protected boolean evalCondition(Location location) {
            Location previous = (Location) data.get("previous");
            return previous != null;
        }
    }

    public static class ValidAccelerationFilter extends ConditionalFilter {
        /**
         * Compared with the change in speed per second; with distanceTo in metres and nanosecond
         * timestamps this is metres per second squared.
         */
        private static final float MAX_ACCELERATION = 2;
        /**
         * Speed between the last two accepted fixes; it starts at 0, so the first checked pair is
         * judged as acceleration from rest, and it lasts for the life of this filter instance.
         */
        private double mCurrentSpeed = 0;

        public ValidAccelerationFilter(Map<String, Object> data, FilterNode trueFilter) {
            super(data, trueFilter, new ResultFilter(data, FilterResult.NOK_ACCELERATION));
        }

        @Override
        protected boolean evalCondition(Location location) {
            boolean result = true;
            // Requires previous, so we are safe
            Location previous = (Location) data.get("previous");

            // Always true in trees from buildFilter, which reach this node only after
            // HasPreviousFilter; with no previous fix the location passes.
            if (previous != null) {
                long timeDelta = location.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos();
                double distance = location.distanceTo(previous);

                // first calculate delta speed between location items and then delta acceleration
                double speed = distance / timeDelta * 1e9;
                // Example: 10 m over 5e9 ns gives speed 2 m/s; from a current speed of 0 that is
                // 0.4 m/s², accepted, and the current speed becomes 2. A zero time delta makes
                // these values infinite or NaN, which fails the comparison below and rejects the
                // fix.
                double acc = Math.abs(speed - mCurrentSpeed) / timeDelta * 1e9;

                // Speed is adopted only on acceptance, so a rejected outlier does not become the
                // baseline for the next fix.
                if (acc < MAX_ACCELERATION) {
                    // Adjust the current speed if acceleration is acceptable
                    mCurrentSpeed = speed;
                }

                if (acc < MAX_ACCELERATION) {
                    result = true;
                } else {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * Each call makes a fresh tree with its own map, starting with no previous location and zero
     * speed; one tree must be reused across a stream of fixes to keep that history.
     */
    public static FilterNode buildFilter() {
        Map<String, Object> data = new HashMap<String, Object>();

        FilterNode passed = new ValidAccelerationFilter(data, new OKFilter(data));
        FilterNode hasPrevious = new HasPreviousFilter(data, passed, new OKFilter(data));
        FilterNode accuracy = new AccuracyFilter(data, hasPrevious, new ResultFilter(data, FilterResult.NOK_ACCURACY));

        return accuracy;
    }
}
