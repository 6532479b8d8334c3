/*
 * Maps each server environment to three host names (API, static and web), which request code reads
 * when building URLs. Only DEV's hosts can be changed at runtime; the setters ignore calls made on
 * any other constant.
 */
package com.brareno.network.model;

public enum PPApiServer {
    DEV("dev.gameplatform.example", "dev-static.gameplatform.example", "devwww.gameplatform.example"),
    QA("qa.gameplatform.example", "qa-static.gameplatform.example", "qawww.gameplatform.example"),
    REAL("gameplatform.example", "static.gameplatform.example", "www.gameplatform.example"),
    TQ("tq.gameplatform.example", "tq-static.gameplatform.example", "tqwww.gameplatform.example")
    ;

    /**
     * Not final, so DEV's setters can reassign it; enum constants are process-wide singletons, so
     * a change is seen by every user of DEV.
     */
    private String address;
    private String staticAddress;
    private String webAddress;

    PPApiServer(String address, String staticAddress, String webAddress) {
        this.address = address;
        this.staticAddress = staticAddress;
        this.webAddress = webAddress;
    }

    public String getAddress() {
        return address;
    }

    public String getStaticAddress() {
        return staticAddress;
    }

    public String getWebAddress() {
        return webAddress;
    }

    public void setAddress(String address) {
        if (this == DEV)
            this.address = address;
    }

    public void setStaticAddress(String staticAddress) {
        if (this == DEV)
            this.staticAddress = staticAddress;
    }

    public void setWebAddress(String webAddress) {
        if (this == DEV)
            this.webAddress = webAddress;
    }
}
