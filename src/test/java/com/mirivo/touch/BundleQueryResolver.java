package com.mirivo.touch;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Android's ContentResolver hands a selection-style query to a provider as a query Bundle;
 * Robolectric's calls the provider's old form, which a DocumentsProvider refuses.
 * Registered for every run in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class BundleQueryResolver extends ShadowContentResolver {
    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
