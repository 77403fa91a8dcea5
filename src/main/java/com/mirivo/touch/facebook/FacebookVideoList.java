/*
 * Lists the user's videos and, for previews, at most four of them. Unlike the album list it
 * accepts only files, which become video placeholders with no id.
 */
package com.mirivo.touch.facebook;

import android.os.Bundle;

import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookVideoList extends FacebookFolder
{
  public FacebookVideoList(FacebookItem parent)
  {
    super(parent);
    name = "Videos";
  }
  @Override
  public FileItem getChild(String name, boolean isFolder)
  {
    if (isFolder) throw new UnsupportedOperationException("Can't create file in list");
    FacebookVideo child = new FacebookVideo(this);
    child.name = name;
    return child;
  }
  public ArrayList<FileItem> loadVideos() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "source,picture,title,description");
    // FacebookVideo reads picture with getString, so dropping it from these fields would make each
    // entry throw JSONException.
    JSONObject jsonObject = requestGraph(userId + "/videos", params);
    if (jsonObject == null) return null;
    JSONArray dataArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> videos = new ArrayList<FileItem>(dataArray.length());
    for (int i = 0; i < dataArray.length(); i++)
    {
      FacebookVideo video = new FacebookVideo(dataArray.getJSONObject(i), this);
      videos.add(video);
    }
    return videos;
  }
  public ArrayList<FileItem> loadPreviewVideos() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "videos.limit(4){picture}");
    // Reads the user node's videos edge, limited to four; without that entry the result is null.
    // These entries carry only picture and id, so their names come from the fallback in
    // FacebookVideo.
    JSONObject jsonObject = requestGraph(userId,  params).optJSONObject("videos");
    if (jsonObject == null) return null;
    JSONArray videosArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> videos = new ArrayList<FileItem>(videosArray.length());
    for (int i = 0; i < videosArray.length(); i++)
    {
      FacebookVideo video = new FacebookVideo(videosArray.getJSONObject(i), this);
      videos.add(video);
    }
    return videos;
  }
  @Override
  public List getPreviewItems() throws Exception
  { return loadPreviewVideos(); }
  @Override
  public List listChildren() throws Exception
  { return loadVideos(); }
}
