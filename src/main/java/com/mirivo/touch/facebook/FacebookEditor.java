/*
 * Dialog for adding or editing the Facebook entry in the server list. A null target makes a new
 * account; otherwise the account is read from the entry's location. Confirming a new entry adds
 * the root at once when a token exists, or starts login, whose success callback calls syncRoot.
 */
package com.mirivo.touch.facebook;

import com.mirivo.touch.R;
import com.facebook.AccessToken;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.base.ServerListPopup;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.ui.RenameDialog;
import com.mirivo.touch.ui.ServerEntry;

public class FacebookEditor extends RenameDialog
{
  FacebookAccount account;
  public FacebookEditor(ServerListPopup popup, ServerEntry target)
  {
    super(popup, target);
    if (target == null)
    {
      setTitle(R.string.faceAddT);
      account = new FacebookAccount(R.string.face);
    }
    else
    {
      setTitle(R.string.faceEdit);
      account = (FacebookAccount)target.file.getLocation();
    }
    buildContent(R.string.showThumbnails, 0);
    if (target == null)
    {
      pendingText = "faceH";
      pendingCode = R.string.faceH;
    }
  }
  @Override
  protected void onConfirm()
  {
    super.onConfirm();
    if (entry == null)
    {
      if (AccessToken.getCurrentAccessToken() != null) syncRoot();
      else account.login(this);
    }
  }
  @Override
  protected Location getSettings()
  { return account; }
  void syncRoot()
  {
    try
    {
      // The FacebookRoot constructor throws IOException when there is no token; that lands in the
      // catch and is shown as an error.
      owner.adapter.addFile(new FacebookRoot(account));
      FileManagerActivity.leftPanel.refresh();
      FileManagerActivity.rightPanel.refresh();
    }
    catch (Exception e)
    { FileManagerActivity.showError(e); }
  }
}
