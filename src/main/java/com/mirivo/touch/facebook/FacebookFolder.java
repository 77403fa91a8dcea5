/*
 * Base for virtual folders that exist only in the tree: they report as read-only directories that
 * don't exist remotely and can be neither created nor deleted. getChild and moveTo rename this
 * object locally and send nothing to the server.
 */
package com.mirivo.touch.facebook;

import com.mirivo.touch.R;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.FileItem;

import java.io.IOException;

public class FacebookFolder extends FacebookItem
{
  FacebookFolder(FacebookItem parent)
  {
    super(parent);
  }
  FacebookFolder(FacebookAccount account) throws IOException
  { super(account); }
  @Override
  public FileItem getChild(String name)
  {
    // Renames and returns this same object rather than building a new child.
    this.name = name;
    return this;
  }
  @Override
  public boolean moveTo(FileItem target, boolean copy)
  {
    this.name = target.name;
    return true;
  }
  @Override
  public boolean isReadOnly()
  { return true; }
  @Override
  public boolean isDirectory()
  { return true; }
  @Override
  public boolean exists()
  { return false; }
  @Override
  public boolean delete()
  { return false; }
  @Override
  public void create()
  { throw new UnsupportedOperationException(FileManagerActivity.instance.getString(R.string.rootFolder)); }
  @Override
  public String getBaseName()
  { return getName(); }
}
