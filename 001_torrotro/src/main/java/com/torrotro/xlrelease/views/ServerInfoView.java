/*
 * Wraps one URL string, fixed at construction and exposed through its getter.
 */
package com.torrotro.xlrelease.views;

/**
 * The public URL of the server.
 */
public class ServerInfoView {
    private String url;

    public ServerInfoView(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
