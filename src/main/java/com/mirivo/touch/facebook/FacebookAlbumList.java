/*
 * Lists a user's albums as FacebookAlbum children, fetching name, upload permission and photo
 * count from the user's albums edge. Only new folders are accepted, and they become unsaved albums
 * named by the caller.
 */
package com.mirivo.touch.facebook;

import android.os.Bundle;

import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumList extends FacebookFolder
{
  public FacebookAlbumList(FacebookItem parent)
  {
    super(parent);
    name = "Albums";
  }
  @Override
  public FileItem getChild(String name, boolean isFolder)
  {
    // A new album returned here has no id until its create call posts it.
    if (!isFolder) throw new UnsupportedOperationException("Can't create file in list");
    FacebookAlbum child = new FacebookAlbum(this);
    child.name = name;
    return child;
  }
  public ArrayList<FileItem> loadAlbums() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "name,can_upload,count");
    JSONObject jsonObject = requestGraph(userId + "/albums", params);
    if (jsonObject == null) return null;
    JSONArray dataArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> albums = new ArrayList<FileItem>(dataArray.length());
    for (int i = 0; i < dataArray.length(); i++)
    {
      FacebookAlbum album = new FacebookAlbum(dataArray.getJSONObject(i), this);
      albums.add(album);
    }
    return albums;
  }
  @Override
  public List listChildren() throws Exception
  { return loadAlbums(); }
}
