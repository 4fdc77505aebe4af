/*
 * Registers MediaStoreStandIn under Robolectric as the content provider for its authority and
 * hands the created instance back.
 */
package com.galrevik.filemanager.stubs;

import org.robolectric.Robolectric;

/**
 * Registers the MediaStore stand-in (stubs/.../MediaStoreStandIn) with Robolectric, so the
 * content resolver of the running test or starter answers content://media/... from it. Robolectric
 * forgets registered providers between tests: call install() in each test, for example in an
 * {@code @Before} method, before the first screen or query.
 */
public final class MediaStoreStandInInstaller {

    private MediaStoreStandInInstaller() {
    }

    /**
     * Creates the provider, registers it for the authority "media" and returns it.
     */
    public static MediaStoreStandIn install() {
        // create(AUTHORITY) attaches the provider to the resolver under that authority; get
        // returns that same instance so the caller can fill or inspect it.
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStoreStandIn.AUTHORITY).get();
    }
}
