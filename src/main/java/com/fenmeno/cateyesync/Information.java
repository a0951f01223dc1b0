package com.fenmeno.cateyesync;

/**
 * One notice of infoList.json, as Gson reads and writes it. status is "notRead" until the notice
 * is opened, then "read"; laugage is the device language the notice arrived in.
 */
public class Information {

    private String title;
    private String text;
    private String status;
    private String laugage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLaugage() {
        return laugage;
    }

    public void setLaugage(String laugage) {
        this.laugage = laugage;
    }
}
