/*
 * Base node for Facebook items, holding the account, the Graph object id, the owning user id,
 * media and thumbnail URLs and the delete permission; children take account and user id from their
 * parent. Each Graph call gets its token through requireToken and turns a response error into an
 * exception. Downloads and thumbnails use plain HTTP connections with the token as a query
 * parameter. uploadPhoto is the only write path: it re-encodes an image and posts it to the parent
 * album.
 */
package com.mirivo.touch.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mirivo.touch.files.FileInput;
import com.mirivo.touch.files.FileItem;
import com.mirivo.touch.files.FileOutput;
import com.mirivo.touch.files.Location;
import com.mirivo.touch.io.ProgressInputStream;
import com.mirivo.touch.io.TransferProgress;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FacebookItem extends FileItem
{
  public FacebookAccount account;
  protected String id;
  protected String userId;
  protected String sourceUrl;
  protected String pictureUrl;
  protected boolean canDelete;
  FacebookItem(FacebookAccount account) throws IOException
  {
    super(null);
    this.account = account;
    // Fails with IOException when no token exists, so a root can be built only after login.
    userId = account.requireToken().getUserId();
  }
  FacebookItem(FacebookItem parent)
  {
    super(parent);
    account = parent.account;
    userId = parent.userId;
    size = 0;
  }
  @Override
  public FileItem getChild(String name)
  {
    FacebookItem child = new FacebookItem((FacebookItem)parent);
    child.name = name;
    return child;
  }
  @Override
  public boolean exists()
  { return false; }
  @Override
  public Location getLocation()
  {
    // May start the login flow as a side effect when there is no token.
    account.login(null);
    return account;
  }
  @Override
  public int getType()
  { return 26; }
  static HttpURLConnection openConnection(String url, String token) throws IOException
  {
    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    uriBuilder.appendQueryParameter("access_token", token);
    HttpURLConnection connection = (HttpURLConnection) new URL(uriBuilder.build().toString()).openConnection();
    connection.setRequestProperty("User-Agent", "Mozilla /5.0 (linux-gnu)");
    connection.setUseCaches(true);
    connection.setAllowUserInteraction(false);
    return connection;
  }
  @Override
  public Bitmap getThumbnail() throws IOException
  {
    HttpURLConnection connection = openConnection(pictureUrl, account.requireToken().getToken());
    // Any status other than 200 gives no thumbnail rather than an error.
    if (connection.getResponseCode() != 200) return null;
    InputStream bis = new BufferedInputStream(connection.getInputStream());
    Bitmap result = BitmapFactory.decodeStream(new SkippingInputStream(bis));
    bis.close();
    return result;
  }
  @Override
  public FileInput openInput(TransferProgress progress)
  {
    try
    {
      HttpURLConnection connection = openConnection(sourceUrl, account.requireToken().getToken());
      if (connection.getResponseCode() != 200) throw new Exception(connection.getResponseMessage());
      // The stored size starts at zero, so a first download of 5000 bytes adds 5000 to the
      // progress total and stores 5000.
      long size = connection.getContentLength();
      if (size != this.size)
      {
        if (progress != null) progress.addFileSize(size - this.size);
        this.size = size;
      }
      return new FileInput(connection.getInputStream(), size);
    }
    catch (Throwable t)
    { throw rethrow(t); }
  }
  @Override
  public FileOutput openOutput(long size)
  { throw new IllegalArgumentException("Facebook has no OutputStream"); }
  @Override
  public boolean isReadOnly()
  { return !canDelete; }
  JSONObject requestGraph(String id, Bundle params) throws Exception
  {
    GraphRequest request = GraphRequest.newGraphPathRequest(account.requireToken(), id, null);
    if (params != null) request.setParameters(params);
    GraphResponse response = request.executeAndWait();
    if (response.getError() != null) throw new Exception(response.getError().getErrorMessage());
    return response.getJSONObject();
  }
  @Override
  public boolean delete()
  {
    try
    {
      // Only items with can_delete set are removed; the rest return false without any request.
      if (isReadOnly()) return false;
      GraphResponse response = GraphRequest.newDeleteObjectRequest(account.requireToken(), id,null).executeAndWait();
      if (response.getError() != null) throw new Exception(response.getError().getErrorMessage());
      return super.delete();
    }
    catch (Throwable t)
    { throw rethrow(t); }
  }
  @Override
  public boolean moveTo(FileItem target, boolean copy)
  {
    try
    {
      JSONObject params = new JSONObject();
      params.put("caption", target.getName());
      GraphResponse response = GraphRequest.newPostRequest(account.requireToken(), id, params, null).executeAndWait();
      if (response.getError() != null) throw new Exception(response.getError().getErrorMessage());
      // The local name changes only when the response reports success true; the new name is sent
      // as the caption.
      boolean result = response.getJSONObject().optBoolean("success", false);
      if (result) this.name = target.getName();
      return result;
    }
    catch (Throwable t)
    { throw rethrow(t); }
  }
  public static void uploadPhoto(FileItem source, FacebookItem target, TransferProgress progress) throws Exception
  {
    boolean isPng;
    if (source.getExtension().equals("png")) isPng = true;
    else if (source.getExtension().equals("jpg") || source.getExtension().equals("jpeg")) isPng = false;
    else throw new Exception("Unsupported file by Facbook!");
    FileInput input = source.openInput(progress);
    // progress must be non-null here, unlike openInput, which accepts null.
    progress.startFile(input.length);
    ProgressInputStream pis = new ProgressInputStream(input.stream, progress);
    Bitmap bitmap = BitmapFactory.decodeStream(pis);
    input.close();
    if (bitmap == null) throw new Exception("Can't decode " + source.getName());
    // A 1000-byte source reports 500 after decoding and a further 1000 after the post succeeds.
    progress.addProgress(input.length / 2);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    if (isPng) bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    else bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    byte bin[] = baos.toByteArray();
    baos.close();
    JSONObject params = new JSONObject();
    params.put("caption", target.getName());
    params.put("source", bin);
    GraphResponse response = GraphRequest.newPostRequest(target.account.requireToken(),
      ((FacebookItem)target.parent).id + "/photos", params, null).executeAndWait();
    if (response.getError() != null) throw new Exception(response.getError().getErrorMessage());
    progress.addProgress(input.length);
    target.id = response.getJSONObject().getString("id");
  }
  @Override
  public boolean equals(Object object)
  {
    if (object instanceof FacebookItem)
    {
      FacebookItem item = (FacebookItem)object;
      // Ids are compared by reference first: the same reference, including both null, falls
      // through to name and inherited equality, otherwise a non-null id compares by value.
      if (id == item.id) return getName().equals(item.getName()) && super.equals(object);
      if (id != null) return id.equals(item.id);
    }
    return false;
  }
  // Rethrows any throwable unchecked
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  { throw (T)t; }
  // Skip that falls back to reading a byte when the underlying stream skips nothing
  static class SkippingInputStream extends FilterInputStream
  {
    public SkippingInputStream(InputStream in)
    {
      super(in);
    }
    @Override
    public long skip(long toSkip) throws IOException
    {
      // Example: toSkip 10, in.skip returns 6 and then 0, one byte is read (7), then a skip of 3
      // reaches 10; fewer is returned only at end of stream.
      long done = 0;
      while (done < toSkip)
      {
        long next = in.skip(toSkip - done);
        if (next == 0)
        {
          if (read() < 0) break;
          done++;
        }
        else done += next;
      }
      return done;
    }
  }
}
