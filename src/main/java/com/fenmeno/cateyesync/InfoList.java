package com.fenmeno.cateyesync;

import java.util.List;

/**
 * The whole of infoList.json: the stored notices, newest first.
 */
public class InfoList {

    private List<Information> informations;

    public List<Information> getInformations() {
        return informations;
    }

    public void setInformations(List<Information> informations) {
        this.informations = informations;
    }
}
