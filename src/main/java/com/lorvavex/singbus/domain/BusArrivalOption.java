/*
 * Holds one selectable option: its description text, a button resource id and a handler to run on
 * click. Only the description can change after construction; the id and handler stay fixed.
 */
package com.lorvavex.singbus.domain;

public class BusArrivalOption {
    private String description;
    private final int buttonResourceId;
    private final Runnable onClickHandler;

    public BusArrivalOption(String description, int buttonResourceId, Runnable onClickHandler) {
        this.description = description;
        this.buttonResourceId = buttonResourceId;
        this.onClickHandler = onClickHandler;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getButtonResourceId() {
        return buttonResourceId;
    }

    public Runnable getOnClickHandler() {
        return onClickHandler;
    }
}
