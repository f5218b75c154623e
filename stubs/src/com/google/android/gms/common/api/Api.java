// Stand-in for Google Play services' Api token (com.google.android.gms.common.api.Api): names an
// API a client is built with, here Auth's sign-in API. Not the real library.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
