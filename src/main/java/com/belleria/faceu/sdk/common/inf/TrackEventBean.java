/*
 * Holds one tracked event's name, start and end times, status, error code and error message, all
 * as strings; TrackEventList creates each bean, appends it to that order's list and hands it back,
 * and the caller then fills it through the setters.
 */
package com.belleria.faceu.sdk.common.inf;

/**
 * 一条埋点事件，sdk_close 时随 track_events 上报。
 */
public class TrackEventBean {

    /**
     * Every field is null until its setter runs, and nothing here checks or formats values, so the
     * caller decides the time and status formats.
     */
    private String event_name;
    private String event_start_time;
    private String event_end_time;
    private String event_status;
    private String event_error_code;
    private String event_error_message;

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getEvent_start_time() {
        return event_start_time;
    }

    public void setEvent_start_time(String event_start_time) {
        this.event_start_time = event_start_time;
    }

    public String getEvent_end_time() {
        return event_end_time;
    }

    public void setEvent_end_time(String event_end_time) {
        this.event_end_time = event_end_time;
    }

    public String getEvent_status() {
        return event_status;
    }

    public void setEvent_status(String event_status) {
        this.event_status = event_status;
    }

    public String getEvent_error_code() {
        return event_error_code;
    }

    public void setEvent_error_code(String event_error_code) {
        this.event_error_code = event_error_code;
    }

    public String getEvent_error_message() {
        return event_error_message;
    }

    public void setEvent_error_message(String event_error_message) {
        this.event_error_message = event_error_message;
    }
}
