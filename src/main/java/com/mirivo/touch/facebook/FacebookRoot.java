/*
 * Top node for the account or for a friend, whose children are the albums, videos and friends
 * lists, built locally without any request. The account constructor takes the logged-in user's id;
 * the JSON constructor takes a friend's id and name. Renaming changes the account title, and
 * deleting removes the settings slot and drops the node from the activity instead of calling
 * Graph.
 */
package com.mirivo.touch.facebook;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRoot extends FacebookFolder
{
  public FacebookRoot(FacebookAccount account) throws IOException
  {
    super(account);
  }
  FacebookRoot(JSONObject jsonObject, FacebookItem parent) throws JSONException
  {
    super(parent);
    userId = jsonObject.getString("id");
    name = jsonObject.getString("name");
  }
  @Override
  public FileItem getChild(String name)
  {
    // getName falls back to account.title when name is null, so for the account root this rename
    // shows through.
    account.title = name;
    return this;
  }
  @Override
  public FileItem getChild(String name, boolean isFolder)
  {
    throw new UnsupportedOperationException("Can't create new elem in root");
  }
  public ArrayList<FileItem> loadRootFolders()
  {
    ArrayList<FileItem> roots = new ArrayList<FileItem>(3);
    FacebookAlbumList albums = new FacebookAlbumList(this);
    roots.add(albums);
    FacebookVideoList videos = new FacebookVideoList(this);
    roots.add(videos);
    FacebookFriendList friends = new FacebookFriendList(this);
    roots.add(friends);
    return roots;
  }
  @Override
  public boolean moveTo(FileItem target, boolean copy)
  {
    account.title = target.getName();
    return true;
  }
  @Override
  public List listChildren()
  { return loadRootFolders(); }
  @Override
  public boolean canPasteInto(FileItem pasteTo)
  { return false; }
  @Override
  public String getName()
  { return name == null ? account.title : name; }
  @Override
  public boolean delete()
  {
    AppSettings.instance.removeSlot(this);
    FileManagerActivity.dropFile(this);
    return true;
  }
}
