/*
 * Represents a Facebook connection as a Location that can't be selected or written, and runs the
 * SDK login flow. The SDK is set up once per process, guarded by a static flag. login registers
 * this object with ActivityResultRouter so the login activity's result reaches onResult, which
 * passes it to the shared CallbackManager. On every outcome the callback removes the router entry;
 * on success it also stores the token and can ask an editor to add the root. requireToken is what
 * item classes call before each Graph request.
 */
package com.mirivo.touch.facebook;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mirivo.touch.ActivityResultRouter;
import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.files.Location;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FacebookAccount extends Location implements ActivityResultRouter.ResultCallback
{
  /**
   * Static, so every account shares one callback manager; it is created lazily on the first login.
   */
  static transient CallbackManager callbackManager;
  boolean publishMode;
  final static List readPermissions = Arrays.asList("user_photos", "user_videos", "user_friends", "read_custom_friendlists", "user_managed_groups");
  final static List publishPermissions = Arrays.asList("publish_actions");
  private static boolean initialized = false;

  public FacebookAccount(int titleId)
  {
    super(titleId);
    selectable = false;
    writable = false;
    initSdk();
  }
  public void initSdk()
  {
    if (!initialized)
    {
      // publishMode becomes true only inside this one-time branch, so the first instance asks for
      // publish permissions while later instances keep false and ask for read permissions.
      publishMode = true;
      initialized = true;
      FacebookSdk.sdkInitialize(FileManagerActivity.instance);
    }
  }
  public void login(final FacebookEditor editor)
  {
    initSdk();
    if (!FacebookSdk.isInitialized()) return;
    // With a token already present no dialog opens and no callback or router entry is registered.
    if (AccessToken.getCurrentAccessToken() != null) return;
    ActivityResultRouter.register(this);
    if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
    LoginManager manager = LoginManager.getInstance();
    manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
    {
      public void handleResult(LoginResult result)
      {
        ActivityResultRouter.unregister(FacebookAccount.this);
        AccessToken.setCurrentAccessToken(result.getAccessToken());
        if (editor != null) editor.syncRoot();

      }
      @Override
      public void onSuccess(LoginResult result) { handleResult(result); }
      @Override
      public void onCancel()
      { ActivityResultRouter.unregister(FacebookAccount.this); }
      @Override
      public void onError(FacebookException exception)
      {
        ActivityResultRouter.unregister(FacebookAccount.this);
        FileManagerActivity.showError(exception);
      }
    });
    if (publishMode) manager.logInWithPublishPermissions(FileManagerActivity.instance,publishPermissions);
    else manager.logInWithReadPermissions(FileManagerActivity.instance, readPermissions);
  }
  @Override
  public boolean onResult(int requestCode, int resultCode, Intent data)
  { return callbackManager.onActivityResult(requestCode, resultCode, data); }
  protected AccessToken requireToken() throws IOException
  {
    // login returns at once when a token exists; otherwise it starts the asynchronous login and
    // returns, so the token read next is still null and the caller gets the IOException.
    login(null);
    AccessToken token = AccessToken.getCurrentAccessToken();
    if (token == null) throw new IOException("Facebook login required !");
    return token;
  }
  @Override
  public boolean isEditable()
  { return false; }
  @Override
  public int getType()
  { return 26; }
}
