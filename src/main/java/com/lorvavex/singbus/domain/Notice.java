package com.lorvavex.singbus.domain;

import java.util.Date;

/**
 * A notice from the remote configuration. A null start or end date leaves that side of its date
 * window open, and a null targeted version matches every version.
 */
public class Notice {
    private String id;
    private String title;
    private String message;
    private Date startDate;
    private Date endDate;
    private String targetedVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTargetedVersion() {
        return targetedVersion;
    }

    public void setTargetedVersion(String targetedVersion) {
        this.targetedVersion = targetedVersion;
    }
}
