/*
 * An album node below an album list, built either from a Graph album object or as an empty
 * placeholder holding only a name. Listing fetches the album's photos, and previews fetch at most
 * four photo pictures. create posts a new album for the owning user and fills in id and canUpload
 * from the response, turning a placeholder into a real album. Whether it is read-only follows
 * can_upload.
 */
package com.mirivo.touch.facebook;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbum extends FacebookItem
{
  boolean canUpload;
  int photoCount;
  FacebookAlbum(FacebookItem parent)
  {
    super(parent);
  }
  FacebookAlbum(JSONObject jsonObject, FacebookItem parent) throws JSONException
  {
    super(parent);
    this.id = jsonObject.getString("id");
    this.name = jsonObject.getString("name");
    // getBoolean and getInt throw JSONException when can_upload or count is absent, so loadAlbums
    // must keep requesting these fields.
    this.canUpload = jsonObject.getBoolean("can_upload");
    this.photoCount = jsonObject.getInt("count");
  }
  @Override
  public FileItem getChild(String name)
  {
    // Returns a sibling album under the same parent, not an item inside this album.
    FacebookAlbum child = new FacebookAlbum((FacebookItem)parent);
    child.name = name;
    return child;
  }
  @Override
  public FileItem getChild(String name, boolean isFolder)
  {
    FacebookItem child;
    if (isFolder)
    {
      // A folder request makes a sibling album; a file request makes a plain item inside this
      // album with no id until uploadPhoto assigns one.
      child = new FacebookAlbum((FacebookItem)parent);
      child.name = name;
    }
    else
    {
      child = new FacebookItem(this);
      child.name = name;
    }
    return child;
  }
  @Override
  public boolean isDirectory()
  { return true; }
  public ArrayList<FileItem> loadPhotos() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "name,can_delete,link,picture");
    JSONObject jsonObject = requestGraph(id + "/photos", params);
    // A response without a JSON body comes back as null here and is passed on as null, not as an
    // empty list.
    if (jsonObject == null) return null;
    JSONArray photosArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> photos = new ArrayList<FileItem>(photosArray.length());
    for (int i = 0; i < photosArray.length(); i++)
    {
      FacebookPhoto photo = new FacebookPhoto(photosArray.getJSONObject(i), this);
      photos.add(photo);
    }
    return photos;
  }
  @Override
  public boolean canPasteInto(FileItem pasteTo)
  {
    // Pasting is allowed only into a target that isn't a directory, and then only if the inherited
    // check also agrees.
    if (pasteTo.isDirectory()) return false;
    return super.canPasteInto(pasteTo);
  }
  @Override
  public boolean isReadOnly()
  { return !canUpload; }
  @Override
  public boolean exists()
  { return false; }
  public ArrayList<FileItem> loadPreviewPhotos() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "photos.limit(4){picture}");
    // Reads the nested photos edge of the album node itself; an album with no photos entry gives
    // null.
    JSONObject jsonObject = requestGraph(id,  params).optJSONObject("photos");
    if (jsonObject == null) return null;
    JSONArray photosArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> photos = new ArrayList<FileItem>(photosArray.length());
    for (int i = 0; i < photosArray.length(); i++)
    {
      FacebookPhoto photo = new FacebookPhoto(photosArray.getJSONObject(i), this);
      photos.add(photo);
    }
    return photos;
  }
  @Override
  public String getBaseName()
  { return getName(); }
  @Override
  public int getNewFolderMessage()
  { return -1; }
  @Override
  public void create() throws Exception
  {
    JSONObject params = new JSONObject();
    params.put("name", getName());
    // userId comes from the parent at construction, so the album is posted to that user's albums
    // edge.
    GraphResponse response = GraphRequest.newPostRequest(account.requireToken(),
      userId + "/albums", params, null).executeAndWait();
    if (response.getError() != null) throw new Exception(response.getError().getErrorMessage());
    id = response.getJSONObject().getString("id");
    userId = ((FacebookItem)parent).userId;
    canUpload = true;
  }
  @Override
  public List getPreviewItems() throws Exception
  { return loadPreviewPhotos(); }
  @Override
  public List listChildren() throws Exception
  { return loadPhotos(); }
}
