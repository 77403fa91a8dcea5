/*
 * Builds a photo from one album entry: the link as its source and its name, else the album's name,
 * plus its thumbnail URL, with a jpg extension if the name isn't an image.
 */
package com.mirivo.touch.facebook;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookPhoto extends FacebookItem
{
  FacebookPhoto(JSONObject jsonObject, FacebookAlbum album) throws JSONException
  {
    super(album);
    id = jsonObject.getString("id");
    sourceUrl = jsonObject.optString("link");
    name = jsonObject.optString("name", name == null ? album.name : name);
    canDelete = jsonObject.optBoolean("can_delete", false);
    if (getKind() != KIND_IMAGE) setExtension("jpg");
    pictureUrl = jsonObject.getString("picture");
  }
}
