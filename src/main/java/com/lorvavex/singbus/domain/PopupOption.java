package com.lorvavex.singbus.domain;

/**
 * Holds one popup choice: its text, which can change, plus a fixed button resource id and the
 * action to run.
 */
public class PopupOption {
    private String description;
    private final int buttonResourceId;
    private final Runnable onClickHandler;

    public PopupOption(String description, int buttonResourceId, Runnable onClickHandler) {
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
