package com.fenmeno.cateyesync;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole of infoList.json: the stored notices, newest first. A file without the array reads as
 * no notices.
 */
public class InfoList {

    private List<Information> informations = new ArrayList<>();

    public List<Information> getInformations() {
        return informations;
    }

    public void setInformations(List<Information> informations) {
        this.informations = informations;
    }
}
