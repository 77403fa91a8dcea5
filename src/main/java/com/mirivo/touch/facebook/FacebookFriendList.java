/*
 * Lists the user's friends, each as a FacebookRoot, so a friend can be browsed through the same
 * albums, videos and friends lists. Adding any item is refused.
 */
package com.mirivo.touch.facebook;

import com.mirivo.touch.R;
import android.os.Bundle;

import com.mirivo.touch.files.FileItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendList extends FacebookFolder
{
  public FacebookFriendList(FacebookItem parent)
  {
    super(parent);
    name = "Friends";
  }
  @Override
  public FileItem getChild(String name, boolean isFolder)
  {
    throw new UnsupportedOperationException("Can't create file in friends list");
  }
  public ArrayList<FileItem> loadFriends() throws Exception
  {
    Bundle params = new Bundle();
    params.putString("fields", "name");
    JSONObject jsonObject = requestGraph(userId + "/friends", params);
    if (jsonObject == null) return null;
    JSONArray dataArray = jsonObject.getJSONArray("data");
    ArrayList<FileItem> friends = new ArrayList<FileItem>(dataArray.length());
    for (int i = 0; i < dataArray.length(); i++)
    {
      // The JSON constructor stores the friend's id as userId, so that friend's child lists query
      // the friend's own edges.
      FacebookRoot friend = new FacebookRoot(dataArray.getJSONObject(i), this);
      friends.add(friend);
    }
    return friends;
  }
  @Override
  public int getNewFolderMessage()
  { return R.string.newFriendL; }
  @Override
  public List listChildren() throws Exception
  { return loadFriends(); }
}
