/*
 * Holds the fields of one outcome event (id, source, weight, timestamp) and turns them into the
 * JSON object sent for it. Optional fields are left out rather than sent as empty: sources only
 * when a source is set, weight only when positive, timestamp only when positive. The timestamp can
 * be filled in after construction through its setter.
 */
package com.onesignal.outcome.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OutcomeEventParams {
    private String outcomeId;
    private OutcomeSource outcomeSource;
    private Float weight;
    private long timestamp;

    /**
     * Passing 0 as the timestamp means toJson leaves it out until setTimestamp puts in a positive
     * value.
     */
    public OutcomeEventParams(String outcomeId, OutcomeSource outcomeSource, float weight) {
        this(outcomeId, outcomeSource, weight, 0);
    }

    public OutcomeEventParams(String outcomeId,
                              OutcomeSource outcomeSource,
                              float weight,
                              long timestamp) {
        this.outcomeId = outcomeId;
        this.outcomeSource = outcomeSource;
        this.weight = weight;
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", outcomeId);

        if (outcomeSource != null) {
            json.put("sources", outcomeSource.toJson());
        }

        // A weight of 0 or below is treated as "no weight": 0.0 is omitted, 1.5 is sent as
        // "weight":1.5.
        if (weight > 0)
            json.put("weight", weight);

        // Send timestamp if have it
        if (timestamp > 0)
            json.put("timestamp", timestamp);

        return json;
    }

    public String getOutcomeId() {
        return outcomeId;
    }

    public OutcomeSource getOutcomeSource() {
        return outcomeSource;
    }

    /**
     * Returns the boxed value, which is never null here because every constructor assigns it from
     * a primitive float.
     */
    public Float getWeight() {
        return weight;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * True both when no source object exists and when one exists but has neither a primary nor a
     * secondary source.
     */
    public boolean hasNoOutcomeSource() {
        return outcomeSource == null || (outcomeSource.getPrimarySource() == null && outcomeSource.getSecondarySource() == null);
    }

    @Override
    public String toString() {
        return "OSOutcomeEventParams{" +
                "outcomeId='" + outcomeId + '\'' +
                ", outcomeSource=" + outcomeSource +
                ", weight=" + weight +
                ", timestamp=" + timestamp +
                '}';
    }

}
