/*
 * Builds a video from a Graph entry: source URL, a name from title, description or fallback cut to
 * 20 characters, avi when not a video, plus picture.
 */
package com.mirivo.touch.facebook;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookVideo extends FacebookItem
{
  FacebookVideo(FacebookItem parent)
  {
    super(parent);
  }
  FacebookVideo(JSONObject jsonObject, FacebookItem parent) throws JSONException
  {
    super(parent);
    id = jsonObject.getString("id");
    sourceUrl = jsonObject.optString("source");
    name = jsonObject.optString("title", jsonObject.optString("description", name == null ? parent.name : name));
    if (name.length() > 20) name = name.substring(0, 20);
    if (getKind() != KIND_VIDEO) setExtension("avi");
    pictureUrl = jsonObject.getString("picture");
  }
}
